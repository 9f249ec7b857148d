/*
 * Tests FlushConf.checkLastHourFile, which reads check.log and sends alerts through Utils.sendMsg,
 * against a local HTTP server that records each decoded request body. The check runs at minute 10
 * of the current hour and looks at the hour before. Four types are configured: hourly,
 * five-minute, daily, and one with check turned off.
 */
package com.youku.shark.emitor;

import static com.youku.shark.emitor.EmitorTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.youku.shark.commons.utils.Utils;

public class FlushConfTest {

	private static final List<String> msgs = new CopyOnWriteArrayList<String>();

	/** minute 10 of this hour: the check looks at the hour before */
	private static long now;

	@BeforeClass
	public static void setUp() throws Exception {
		reset("<log type=\"hour\"/>"
				+ "<log type=\"order\"><rollmin>5</rollmin></log>"
				+ "<log type=\"day\"><rollmin>1440</rollmin></log>"
				+ "<log type=\"quiet\"><check>false</check></log>");
		load("");
		Calendar c = Calendar.getInstance();
		// Seconds and milliseconds keep their current values; only the minute is fixed.
		c.set(Calendar.MINUTE, 10);
		now = c.getTimeInMillis();

		// a message gateway on this machine
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				msgs.add(URLDecoder.decode(new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next(), "UTF-8"));
				// Length -1 sends the 200 with no response body.
				ex.sendResponseHeaders(200, -1);
				ex.close();
			}
		});
		server.start();
		System.setProperty(Utils.MSG_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/msg");
	}

	@Test
	public void alertsEachSliceMissingFromTheCheckLog() throws Exception {
		String lastHour = slice("yyyyMMddHH", now - 3600000);
		// check.log holds the daily slice of a day earlier and eleven of the twelve five-minute
		// order slices, all but minute 30. It has nothing for the hourly type.
		StringBuilder check = new StringBuilder(slice("yyyyMMdd", now - 3600000 * 24) + ".day\n");
		for (int min = 0; min < 60; min += 5) {
			if (min != 30) {
				check.append(lastHour).append(String.format("%02d", min)).append(".order\n");
			}
		}
		write(new File(DIR, "check.log"), check.toString());
		msgs.clear();

		new FlushConf().checkLastHourFile(now);

		// Four messages are expected: hour and order each give one with type=1 to the sms receiver
		// and one with type=0 to the email receiver, while day is complete and quiet is not
		// checked.
		assertEquals(4, msgs.size());
		String sms = EmitorInstance.getEmitorInstance().getEmitConf().getAlertSms();
		String email = EmitorInstance.getEmitorInstance().getEmitConf().getAlertEmail();
		for (String type : new String[] { "hour", "order" }) {
			String alert = ":" + type + "." + lastHour + " is not emit success&receiver=";
			assertTrue(msgs.toString(), msgs.toString().contains(alert + sms + "&type=1"));
			assertTrue(msgs.toString(), msgs.toString().contains(alert + email + "&type=0"));
		}
	}

	@Test
	public void missingCheckLogAlertsOps() {
		new File(DIR, "check.log").delete();
		msgs.clear();

		new FlushConf().checkLastHourFile(now);

		assertEquals(1, msgs.size());
		// Without check.log, a single email is expected to go to FlushConf.ALERT_EMAIL instead of
		// per-type alerts.
		assertTrue(msgs.get(0), msgs.get(0).contains("receiver=" + FlushConf.ALERT_EMAIL + "&type=0"));
	}

}
