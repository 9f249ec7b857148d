package com.youku.shark.emitor;

import static com.youku.shark.emitor.EmitorTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.youku.data.metrics.ExtMetricRegistry;
import com.youku.data.metrics.utils.MetricRegistryUtils;
import com.youku.shark.commons.utils.IPv4Util;
import com.youku.shark.emitor.logformat.DefaultLogFormat;
import com.youku.shark.emitor.logformat.ILogFormat;

public class LogEmitorTest {

	private static final long HOUR = 3600000;

	private final EmitorInstance ei = EmitorInstance.getEmitorInstance();

	private final String hour = slice("yyyyMMddHH", System.currentTimeMillis());

	/** sends a line and its upper case, nothing for "skip" */
	public static class TwiceFormat implements ILogFormat {
		public String doLogFormat(String log) {
			return "skip".equals(log) ? " " : log + "\n" + log.toUpperCase();
		}
	}

	@Before
	public void clearQueue() {
		ei.getLogDataQueue().clear();
	}

	private List<String> queued() {
		return new ArrayList<String>(ei.getLogDataQueue());
	}

	@Test
	public void closesAnOldSliceToTheCheckLogAndOpensTheNext() throws Exception {
		long old = System.currentTimeMillis() - 3 * HOUR;
		reset("<log type=\"roll\"><logstore>target/it/other</logstore><dateformat>yyyy-MM-dd-HH</dateformat></log>"
				+ "<log type=\"held\"><filedelay>3600000</filedelay></log>");
		new File(DIR, "other").mkdirs();
		write(new File(DIR, "other/roll." + slice("yyyy-MM-dd-HH", old)), "x\ny");
		String lastHour = slice("yyyyMMddHH", System.currentTimeMillis() - HOUR);
		Map<String, LogEmitor> map = load("roll=" + slice("yyyyMMddHH", old) + "_0\nheld=" + lastHour + "_0\n");
		List<String> checked = capture("ykemitcheck");

		map.get("roll").emit();
		map.get("roll").emit();
		map.get("roll").emit();
		map.get("held").emit();

		// the last line, without its newline, is sent when the slice is closed
		assertEquals(Arrays.asList("roll\tx", "roll\ty"), queued());
		assertEquals(Arrays.asList(slice("yyyyMMddHH", old) + ".roll"), checked);
		assertEquals(slice("yyyyMMddHH", old + HOUR), map.get("roll").getLogSlice());
		// the file delay keeps the last hour open
		assertEquals(lastHour, map.get("held").getLogSlice());
	}

	@Test
	public void mutableLogCarriesItsPositionToTheUnrenamedFile() throws Exception {
		reset("<log type=\"mu\"><mutable>true</mutable><filedelay>0</filedelay></log>"
				+ "<log type=\"renamed\"><mutable>true</mutable></log>");
		String lastHour = slice("yyyyMMddHH", System.currentTimeMillis() - HOUR);
		write(new File(LOGSTORE, "mu"), "a\nb\n");
		// renamed: only the renamed slice file is there
		write(new File(LOGSTORE, "renamed." + lastHour), "c\n");
		Map<String, LogEmitor> map = load("mu=" + lastHour + "_2\nrenamed=" + lastHour + "_0\n");
		LogEmitor mu = map.get("mu");

		mu.emit();
		mu.emit();
		map.get("renamed").emit();

		assertEquals(hour, mu.getLogSlice());
		assertEquals(Arrays.asList("mu\tb", "renamed\tc"), queued());
	}

	@Test
	public void formatClassSendsItsLines() throws Exception {
		reset("<log type=\"fmt\"><category>cat</category><format>" + TwiceFormat.class.getName() + "</format></log>"
				+ "<log type=\"unknown\"><format>com.example.NoSuchFormat</format></log>");
		write(new File(LOGSTORE, "fmt." + hour), "a\nskip\n");
		write(new File(LOGSTORE, "unknown." + hour), "u\n");
		Map<String, LogEmitor> map = load("");
		List<String> shipped = capture("emitlog");

		map.get("fmt").emit();
		map.get("unknown").emit();
		SendExcutor send = new SendExcutor(ei.getLogDataQueue());
		Thread t = new Thread(send);
		t.start();
		for (int i = 0; i < 50 && shipped.size() < 3; i++) {
			Thread.sleep(100);
		}
		send.stop();
		t.join();

		assertEquals(Arrays.asList("cat\u0002a", "cat\u0002A", "unknown\u0002u"), shipped);
		assertTrue(map.get("unknown").getLogFormat() instanceof DefaultLogFormat);
	}

	@Test
	public void metricTypeRegistersItsGauges() throws Exception {
		reset("<log type=\"met\"><metric>true</metric><sysid>sys</sysid><sceneid>scene</sceneid></log>");
		write(new File(LOGSTORE, "met." + hour), "a\nb\n");
		load("").get("met").emit();

		ExtMetricRegistry reg = MetricRegistryUtils.getExtMetricReg();
		String name = ExtMetricRegistry.customName("sys", "scene", IPv4Util.getLocalInnerIP(), "met");
		assertEquals(2L, reg.getGauges().get(name + ".emit").getValue());
		assertEquals(0L, reg.getGauges().get(name + ".send").getValue());
		assertEquals(2, reg.getGauges().get(name + ".queue.size").getValue());
		assertTrue(reg.getMeters().containsKey(name + ".put.lost"));
	}

}
