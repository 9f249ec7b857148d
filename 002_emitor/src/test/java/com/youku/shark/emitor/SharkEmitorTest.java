package com.youku.shark.emitor;

import static com.youku.shark.emitor.EmitorTests.*;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;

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

}
