package com.youku.shark.emitor;

import static com.youku.shark.emitor.EmitorTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

public class EmitorInstanceTest {

	@Test
	public void resumesFromOffsets() throws Exception {
		reset("<log type=\"resume\"/><log type=\"badpos\"/><log type=\"badslice\"/>"
				+ "<log type=\"fresh\"><rollmin>30</rollmin></log>");
		write(new File(DIR, "emit.offset"), "resume=2026121105_7\nbadpos=2026121105_x\nbadslice=abc_5\n");
		EmitorInstance ei = EmitorInstance.getEmitorInstance();
		String hour = slice("yyyyMMddHH", System.currentTimeMillis());

		ei.startAndLoadOffset();
		ei.reloadRegular();

		Properties offsets = ei.getOffsetProp();
		assertEquals("2026121105_7", offsets.getProperty("resume"));
		assertEquals("2026121105_0", offsets.getProperty("badpos"));
		assertEquals(hour + "_0", offsets.getProperty("badslice"));
		// a minute-rolled type starts at the slice the current minute falls in
		String fresh = offsets.getProperty("fresh");
		assertTrue(fresh, fresh.matches(hour + "(00|30)_0"));
	}

}
