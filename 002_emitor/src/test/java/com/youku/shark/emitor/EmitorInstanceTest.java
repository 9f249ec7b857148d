/*
 * Drives the shared EmitorInstance through files made by EmitorTests: loading emit.offset into
 * per-type positions, reloading a changed emit.conf while an EmitExcutor thread drains the log
 * type queue, and rolling the metric file. Each test first calls reset, so target/it and emit.conf
 * start fresh.
 */
package com.youku.shark.emitor;

import static com.youku.shark.emitor.EmitorTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class EmitorInstanceTest {

	/**
	 * The tests expect this to be the same object that EmitorTests.load fills, so the maps read
	 * here are the loaded ones.
	 */
	private final EmitorInstance ei = EmitorInstance.getEmitorInstance();

	private final String hour = slice("yyyyMMddHH", System.currentTimeMillis());

	@Test
	public void resumesFromOffsets() throws Exception {
		reset("<log type=\"resume\"/><log type=\"badpos\"/><log type=\"badslice\"/>"
				+ "<log type=\"fresh\"><rollmin>30</rollmin></log>");

		load("resume=2026121105_7\nbadpos=2026121105_x\nbadslice=abc_5\n");

		Properties offsets = ei.getOffsetProp();
		// Offsets take the form slice_position: an unreadable position keeps the slice with
		// position 0, and an unreadable slice falls back to the current hour with 0.
		assertEquals("2026121105_7", offsets.getProperty("resume"));
		assertEquals("2026121105_0", offsets.getProperty("badpos"));
		assertEquals(hour + "_0", offsets.getProperty("badslice"));
		// a minute-rolled type starts at the slice the current minute falls in
		String fresh = offsets.getProperty("fresh");
		assertTrue(fresh, fresh.matches(hour + "(00|30)_0"));
	}

	@Test
	public void reloadStartsNewTypesAndTakesOfflineOnesOutKeepingTheirOffset() throws Exception {
		String on = "<log type=\"on\"><metric>true</metric><sysid>sys</sysid><sceneid>scene</sceneid>";
		reset(on + "</log>");
		write(new File(LOGSTORE, "on." + hour), "a\nb\n");
		// Position 2 is the byte length of "a\n", the first line of the file just written.
		load("on=" + hour + "_2\n");
		assertFalse(ei.isConfUpdate());

		conf(on + "<offline>true</offline></log><log type=\"added\"/>");
		ei.reloadRegular();
		EmitExcutor work = new EmitExcutor(ei.getLogTypeQueue());
		Thread t = new Thread(work);
		t.start();
		// Waits up to 50 polls of 100 ms, about five seconds, for the executor to take the offline
		// type out.
		for (int i = 0; i < 50 && ei.getEmitorMap().containsKey("on"); i++) {
			Thread.sleep(100);
		}
		work.stop();
		t.join();
		assertFalse(ei.getEmitorMap().containsKey("on"));
		assertTrue(ei.getEmitorMap().containsKey("added"));
		assertEquals(hour + "_2", ei.getOffsetProp().getProperty("on"));

		conf(on + "</log><log type=\"added\"/>");
		ei.reloadRegular();
		// Once the type is back online, its reader reopens at the kept byte 2 instead of the file
		// start.
		assertEquals(2, ei.getEmitorMap().get("on").getReader().getFilePointer());
	}

	/** rewrites emit.conf, which the emitor then sees as updated */
	private void conf(String logTypes) throws Exception {
		File conf = new File(DIR, "emit.conf");
		write(conf, "<emitor>" + logTypes + "</emitor>");
		// Setting the time a second ahead makes the rewrite read as newer, even where file times
		// are kept in whole seconds.
		conf.setLastModified(System.currentTimeMillis() + 1000);
		assertTrue(ei.isConfUpdate());
	}

	@Test
	public void metricFileGetsALinePerTypeAndRollsAtANewDay() throws Exception {
		reset("<log type=\"counted\"/>");
		load("");
		ei.assignFileTime("2026-01-01"); // a metric file begun on an earlier day

		ei.saveMetric();

		assertTrue(new File(DIR, "metric.log.2026-01-01").exists());
		String metric = new String(Files.readAllBytes(new File(DIR, "metric.log").toPath()), "UTF-8");
		assertTrue(metric, metric.contains(" logType:counted local emit:0 send to server:0"));
	}

}
