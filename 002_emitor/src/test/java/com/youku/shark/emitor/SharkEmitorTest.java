package com.youku.shark.emitor;

import static com.youku.shark.emitor.EmitorTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.youku.shark.commons.utils.Utils;

public class SharkEmitorTest {

	@Test
	public void shipsCompleteLinesAndRecordsOffset() throws Exception {
		reset("<log type=\"ship\" alias=\"shipalias\"><category>cat</category></log>");
		String slice = slice("yyyyMMddHH", System.currentTimeMillis());
		write(new File(LOGSTORE, "shipalias." + slice), "a\nb\npartial");
		List<String> shipped = capture("emitlog");

		SharkEmitor emitor = new SharkEmitor();
		EmitorInstance.getEmitorInstance().startAndLoadOffset();
		EmitorInstance.getEmitorInstance().reloadRegular();
		emitor.startup();
		for (int i = 0; i < 100 && shipped.size() < 2; i++) {
			Thread.sleep(100);
		}
		emitor.stop();

		assertEquals(Arrays.asList("cat\u0002a", "cat\u0002b"), shipped);
		assertEquals(slice + "_4", Utils.loadProps("target/it/emit.offset").getProperty("ship"));
	}

	/** SharkEmitor.main in a JVM of its own, as a user starts it */
	private Process startMain() throws IOException {
		return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), SharkEmitor.class.getName()).redirectErrorStream(true)
				.redirectOutput(new File(DIR, "main.out")).start();
	}

	@Test
	public void startsAndSavesOffsetsWhenTerminated() throws Exception {
		reset("<log type=\"run\"/>");
		String slice = slice("yyyyMMddHH", System.currentTimeMillis());
		write(new File(LOGSTORE, "run." + slice), "a\n");
		File offsets = new File(DIR, "emit.offset");

		Process main = startMain();
		boolean listening = false;
		for (int i = 0; i < 100 && !listening; i++) {
			try {
				new Socket("127.0.0.1", 18012).close();
				listening = true;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		assertTrue("check port listens", listening);
		assertTrue("offset file created", offsets.exists());
		Thread.sleep(1000);
		offsets.delete(); // the flush thread saves again only after a minute
		main.destroy(); // SIGTERM

		assertTrue(main.waitFor(20, TimeUnit.SECONDS));
		assertEquals(slice + "_2", Utils.loadProps(offsets.getPath()).getProperty("run"));
	}

	@Test
	public void missingOrMalformedEmitConfEndsIt() throws Exception {
		reset("");
		write(new File(DIR, "emit.conf"), "<emitor>");
		assertMainEndsWith("parse  reguler conf file error");
		new File(DIR, "emit.conf").delete();
		assertMainEndsWith("conf file not found");
	}

	private void assertMainEndsWith(String error) throws Exception {
		assertEquals(255, startMain().waitFor());
		assertTrue(new String(Files.readAllBytes(new File(DIR, "main.out").toPath()), "UTF-8").contains(error));
	}

}
