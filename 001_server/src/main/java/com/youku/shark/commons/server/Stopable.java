/*
 * Callback that ShutdownHook invokes when the JVM exits.
 */
package com.youku.shark.commons.server;

public interface Stopable {

	public void stop();

}
