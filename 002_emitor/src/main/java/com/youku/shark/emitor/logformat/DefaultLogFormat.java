/*
 * Identity formatter that returns each log string exactly as given, null included.
 */
package com.youku.shark.emitor.logformat;

public class DefaultLogFormat implements ILogFormat {


	@Override
	public String doLogFormat(String log) {

		return log;

	}

}
