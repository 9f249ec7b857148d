/*
 * Keeps a static registry of weakly held Stopable objects and calls stop on each one still
 * reachable when the JVM shuts down. The first registration installs the single shutdown thread,
 * and adding an object that is already registered does nothing.
 */
package com.youku.shark.commons.server;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ShutdownHook {

	private static Logger _LOG = LoggerFactory.getLogger(ShutdownHook.class);

	// held weakly so registration does not keep the stoppables alive
	private static ArrayList<WeakReference<Stopable>> toStops = new ArrayList<WeakReference<Stopable>>();

	private static boolean init = false;

	public static synchronized void onShutdownStop(Stopable stopable) {
		if (!init) {
			init();
			init = true;
		}
		for (WeakReference<Stopable> stop : toStops) {
			if (stop.get() == stopable) {
				return;
			}
		}
		toStops.add(new WeakReference<Stopable>(stopable));
	}

	public static synchronized void remove(Stopable stopable) {
		for (int i = 0; i < toStops.size(); i++) {
			if (toStops.get(i).get() == stopable) {
				toStops.remove(i);
				// Step back so the element shifted into slot i is also checked.
				i--;
			}
		}
	}

	private static void init() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				_LOG.info("ShutdownHook:exit msg recieved stopping...");
				for (WeakReference<Stopable> stopableref : toStops) {
					// Null once the referent has been garbage collected.
					Stopable stopable = stopableref.get();
					if (null != stopable)
						stopable.stop();
				}
			}
		});
	}

}
