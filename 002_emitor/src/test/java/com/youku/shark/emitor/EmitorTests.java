/*
 * Shared fixtures for the emitor tests: reset clears target/it and writes emit.conf, write and
 * load set up the log and offset files and start the EmitorInstance, slice names hours or minutes,
 * and capture records what a log4j logger receives.
 */
package com.youku.shark.emitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.dom4j.DocumentException;

/** test helpers: the files of src/test/resources/emit.properties, and log capture */
public class EmitorTests {

	public static final File DIR = new File("target/it");

	public static final File LOGSTORE = new File(DIR, "logstore");

	/** empties target/it and writes emit.conf with the given log types */
	public static void reset(String logTypes) throws IOException {
		// This removes DIR itself; mkdirs then recreates both DIR and its logstore folder.
		delete(DIR);
		LOGSTORE.mkdirs();
		write(new File(DIR, "emit.conf"), "<emitor>" + logTypes + "</emitor>");
	}

	public static void write(File f, String content) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		out.write(content.getBytes("UTF-8"));
		out.close();
	}

	/** writes the offset file, then loads it and emit.conf as SharkEmitor.main does */
	public static Map<String, LogEmitor> load(String offsets) throws IOException, DocumentException {
		// The offset file must exist before startAndLoadOffset reads it, and reloadRegular then
		// reads emit.conf.
		write(new File(DIR, "emit.offset"), offsets);
		EmitorInstance.getEmitorInstance().startAndLoadOffset();
		EmitorInstance.getEmitorInstance().reloadRegular();
		return EmitorInstance.getEmitorInstance().getEmitorMap();
	}

	public static String slice(String format, long millis) {
		return new SimpleDateFormat(format).format(new Date(millis));
	}

	/** the messages that reach the named logger from now on */
	public static List<String> capture(String logger) {
		// The list is copy-on-write so the appender can add from emitting threads while the test
		// reads. Calling capture again on one logger adds another appender, and both lists get
		// every message.
		final List<String> lines = new CopyOnWriteArrayList<String>();
		Logger.getLogger(logger).setLevel(Level.INFO);
		// Turning additivity off keeps the messages from also going to ancestor loggers'
		// appenders.
		Logger.getLogger(logger).setAdditivity(false);
		Logger.getLogger(logger).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				lines.add(event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		return lines;
	}

	private static void delete(File f) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		File[] files = f.listFiles();
		if (files != null) {
			for (File child : files) {
				delete(child);
			}
		}
		f.delete();
	}

}
