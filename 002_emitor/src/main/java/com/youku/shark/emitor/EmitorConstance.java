/*
 * Shared emitter settings: config file name, offset separator, read-only file mode, point and tab
 * characters, and the UTF-8 charset.
 */
package com.youku.shark.emitor;

import java.nio.charset.Charset;

public class EmitorConstance {

    public static final String SYSCONF_PATH = "emit.properties";

    public static final char EMITOR_OFFSET_SEPARATOR = '_';

    public static final String RAF_MODE = "r";

    public static final char POINT = '.';

    public static final char TAB = '\t';//tab符

    public static final Charset CSET = Charset.forName("UTF-8");
}
