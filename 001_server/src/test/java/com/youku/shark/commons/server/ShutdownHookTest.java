/*
 * Checks what ShutdownHook does at JVM exit by running this class's main in a child JVM with the
 * same java binary and class path, then checking the child's exit code and its whole output.
 */
package com.youku.shark.commons.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Scanner;

import org.junit.Test;

public class ShutdownHookTest {

	private static Stopable once = new Printer("once");

	private static Stopable removed = new Printer("removed");

	static class Printer implements Stopable {
		private String name;

		Printer(String name) {
			this.name = name;
		}

		public void stop() {
			System.out.println(name + " stopped");
		}
	}

	/** registers "once" twice and "removed" then takes it off, and exits */
	public static void main(String[] args) {
		// Registering the same object twice is expected to give a single "once stopped" line, and
		// the removed Printer none.
		ShutdownHook.onShutdownStop(once);
		ShutdownHook.onShutdownStop(once);
		ShutdownHook.onShutdownStop(removed);
		ShutdownHook.remove(removed);
	}

	@Test
	public void stopsEachRegisteredStopableOnceAtExit() throws Exception {
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), ShutdownHookTest.class.getName()).start();
		// The \A delimiter matches only at the start of input, so next() returns everything
		// printed until the child closes its output.
		String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next();

		assertEquals(0, p.waitFor());
		assertEquals("once stopped", out.trim());
	}

}
