/*
 * A background thread that, about once a minute, reloads emit rules when EmitorInstance reports a
 * config update, saves offsets and metrics, and logs queue statistics. After that it runs a
 * completeness check, which acts only when the minute is 10. The check reads a check-log file of
 * "slice.logType" lines. It then sends SMS and email alerts for each online, check-enabled log
 * type whose expected slices are absent. All shared state comes from the EmitorInstance singleton,
 * and the loop ends once shutDown clears the flag.
 */
package com.youku.shark.emitor;

import com.youku.shark.commons.utils.IPv4Util;
import com.youku.shark.commons.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;

/**
 * 刷配置thread
 */
public class FlushConf extends Thread {

	protected static Logger _LOG = Logger.getLogger(FlushConf.class);

	protected static String ALERT_EMAIL = "ops-alert@mail.example";

	/**
	 * Loop condition, cleared by shutDown; it is tested again before a reload so a late shutdown
	 * skips that reload.
	 */
	private boolean flag = true;

	private String localIp;

	public void shutDown() {
		flag = false;
	}

	@Override
	public void run() {

		localIp = IPv4Util.getLocalInnerIP();

		while (flag) {
			if (EmitorInstance.getEmitorInstance().isConfUpdate() && flag) {
				try {
					EmitorInstance.getEmitorInstance().reloadRegular();
					_LOG.info("reload config completely");
				} catch (IOException e) {
					_LOG.error("Fatal：reload config error", e);
				} catch (DocumentException e) {
					_LOG.error("Fatal：reload config error", e);
				}
			}

			try {
				EmitorInstance.getEmitorInstance().saveOffset();
				EmitorInstance.getEmitorInstance().saveMetric();
				_LOG.info("total logtype:" + EmitorInstance.getEmitorInstance().getEmitorMap().size() + ",queue size :"
						+ EmitorInstance.getEmitorInstance().getLogTypeQueue().size() + ",worknum is :"
						+ EmitorInstance.getEmitorInstance().getEmitConf().getWorkNum());
			} catch (IOException e) {
				_LOG.error("auto flush offset data to file,error", e);
			}

			// Called on every pass, but it returns at once unless the minute of the hour-earlier
			// time is 10.
			checkLastHourFile(System.currentTimeMillis());

			try {
				// An interrupt is only logged and the loop continues, so only shutDown ends the
				// thread.
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				_LOG.error("Flush conf Thread is Interrupted", e);
			}
		}
	}

	/*** 10分过后检查上一点时间，是否progress正常发送。 */
	void checkLastHourFile(long now) {
		// Going back one hour keeps the minute, so at 14:10 this passes and lastHour names hour
		// 13, the hour just finished.
		Date d = new Date(now - 3600000);
		int min = d.getMinutes();
		if (min != 10) {
			return;
		}
		_LOG.info("start to check emit log");
		SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyyMMddHH");
		String lastHour = simpleFormat.format(d);
		File checkFile = new File(EmitorInstance.getEmitorInstance().getEmitConf().getCheckLogFile());
		// Without the check file, one alert goes to the fixed address and no log type is checked.
		if (!checkFile.exists()) {
			Utils.sendMsg("emit check error:" + localIp, checkFile.getAbsolutePath() + " is not exit", ALERT_EMAIL);
			_LOG.info("emit check error:" + checkFile.getAbsolutePath() + " is not exit");
			return;
		}
		// One set serves all log types; it only grows, and the file is reread for each type.
		Set<String> checkSet = new HashSet<String>();

		for (String logType : EmitorInstance.getEmitorInstance().getEmitorMap().keySet()) {
			LogEmitor logEmitor = EmitorInstance.getEmitorInstance().getEmitorMap().get(logType);
			if (logEmitor.getEmitParam().isOffLine()) {
				continue;
			}
			if (!logEmitor.getEmitParam().isCheck()) {
				continue;
			}

			// 按小时处理
			if (logEmitor.getEmitParam().getRollingMin() == 60) {
				// Hourly types pass only if a line equals lastHour.logType exactly.
				fillCheckLog(lastHour, checkFile, checkSet);
				if (!checkSet.contains(lastHour + "." + logType)) {
					// The SMS call passes an extra "1" argument; the same text then goes out by
					// email.
					Utils.sendMsg(localIp + ":" + logType + " emiterror",
							localIp + ":" + logType + "." + lastHour + " is not emit success", EmitorInstance
									.getEmitorInstance().getEmitConf().getAlertSms(), "1");
					Utils.sendMsg(localIp + ":" + logType + " emiterror",
							localIp + ":" + logType + "." + lastHour + " is not emit success", EmitorInstance
									.getEmitorInstance().getEmitConf().getAlertEmail());
					_LOG.info("emit check error:" + logType + "." + lastHour + " is not emit success");
				} else {
					_LOG.info("emit check ok:" + logType + "." + lastHour + " is  emit success");
				}
				continue;
			}

			// 按天处理
			if (logEmitor.getEmitParam().getRollingMin() == 1440) {
				// Daily types look 24 hours back and use their own realFormat, so the expected key
				// follows that format. Because this runs at minute 10 of every hour, daily types
				// are rechecked, and can alert, hourly.
				Date day = new Date(now - 3600000 * 24);
				String lastDay = logEmitor.getEmitParam().getRealFormat().format(day);
				fillCheckLog(lastDay, checkFile, checkSet);
				_LOG.info("... checkSet : " + checkSet.toString() + "lastHour.logType : " + lastDay + "." + logType);
				if (!(checkSet.contains(lastDay + "." + logType))) {
					Utils.sendMsg(localIp + ":" + logType + " emiterror",
							localIp + ":" + logType + "." + lastDay + " is not emit success", EmitorInstance
									.getEmitorInstance().getEmitConf().getAlertSms(), "1");
					Utils.sendMsg(localIp + ":" + logType + " emiterror",
							localIp + ":" + logType + "." + lastDay + " is not emit success", EmitorInstance
									.getEmitorInstance().getEmitConf().getAlertEmail());
					_LOG.info("emit check error:" + logType + "." + lastDay + " is not emit success");
				} else {
					_LOG.info("emit check ok:" + logType + "." + lastDay + " is  emit success");
				}
				continue;
			}

			// 按分钟发送的，需要检测每个分钟。
			fillCheckLog(lastHour, checkFile, checkSet);

			// Minute-rolled types need one line per slice; with rollingMin 15 the keys end in 00,
			// 15, 30 and 45. Each missing slice sends its own alert, which names only the hour.
			for (int i = 0; i < 60; i += logEmitor.getEmitParam().getRollingMin()) {
				String minSlice = lastHour + String.format("%02d", i);
				if (!checkSet.contains(minSlice + "." + logType)) {
					Utils.sendMsg(localIp + ":" + logType + " emiterror", localIp + ":" + logType + "." + lastHour
							+ " is not emit success", EmitorInstance.getEmitorInstance().getEmitConf().getAlertSms(),
							"1");
					Utils.sendMsg(localIp + ":" + logType + " emiterror", localIp + ":" + logType + "." + lastHour
							+ " is not emit success", EmitorInstance.getEmitorInstance().getEmitConf().getAlertEmail());
					_LOG.info("emit check error:" + logType + "." + minSlice + " is not emit success");
				} else {
					_LOG.info("emit check ok:" + logType + "." + minSlice + " is  emit success");
				}
			}

		}
	}

	/**
	 * Adds every line starting with the given prefix. An hour prefix therefore also collects that
	 * hour's minute slices. Read errors are printed and leave the set as filled so far.
	 */
	public void fillCheckLog(String lastHour, File checkFile, Set<String> checkSet) {

		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(checkFile)));
			String line = br.readLine();
			while (line != null) {
				_LOG.info("...checkSet add lastHour " + line.startsWith(lastHour) + " subtring(0,8) : "
						+ line.startsWith(lastHour.substring(0, 8)) + " line : " + line + " lastHour :" + lastHour.substring(0, 8));
				if (line.startsWith(lastHour)) {
					checkSet.add(line);
				}
				line = br.readLine();
			}
			br.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
