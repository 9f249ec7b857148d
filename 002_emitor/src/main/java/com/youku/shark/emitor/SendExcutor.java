/*
 * Drains logDataQueue on its own thread and writes each entry to the "emitlog" logger. An entry is
 * "logType TAB payload": the type selects a LogEmitor from the shared emitor map in
 * EmitorInstance, whose format and category decide what is written. Every record written adds one
 * to that emitor's send counter. stop() clears the flag that the loop checks.
 */
package com.youku.shark.emitor;

import com.youku.shark.commons.server.Stopable;
import com.youku.shark.emitor.logformat.DefaultLogFormat;
import com.youku.shark.emitor.logformat.ILogFormat;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SendExcutor implements Runnable,Stopable {


	private static final Logger _LOG = Logger.getLogger(SendExcutor.class);

	private static final Logger AGENT_LOG = Logger.getLogger("emitlog");

	private BlockingQueue<String> logDataQueue;
	
	/**
	 * Read by the loop on each pass; since the poll waits at most one second, the thread ends
	 * about a second after stop().
	 */
	private boolean isSend ;


	public SendExcutor(BlockingQueue<String> logDataQueue) {
		super();
		this.logDataQueue = logDataQueue;
		this.isSend = true;
	}







	@Override
	public void run() {

		String logType = null;
		String log = null;
		LogEmitor logEmitor = null;
		while (isSend) {
			try {

				//从阻塞队列中获得一个待发送数据
				log = logDataQueue.poll(1, TimeUnit.SECONDS);
				
				//没获得到数据，进行下一次循环
				if (null == log) {
					continue;
				}
				
				//队列收进来数据无合法做日志类型，进行下一次循环
				if (log.indexOf(EmitorConstance.TAB) == -1) {
					continue;
				}

				//获取logtype
				int pos = log.indexOf(EmitorConstance.TAB);
				// Only the first tab splits, so "access\ta\tb" gives logType "access" and payload
				// "a\tb".
				logType = log.substring(0, pos);
				log = log.substring(pos + 1);
				logEmitor = EmitorInstance.getEmitorInstance().getEmitorMap().get(logType);
				// Entries whose type has no registered emitor are dropped without logging.
				if (logEmitor == null) {
					continue;
				}
				
				//进行日志格式化，日志发送
				try {

					ILogFormat logFormat = logEmitor.getLogFormat();

					String category = logEmitor.getCategory();

					if (logFormat instanceof DefaultLogFormat) {
						// The payload goes out as one record, with the category joined directly in
						// front of it and no separator.
						AGENT_LOG.info(category + log);
						logEmitor.getSendLogSize().getAndIncrement();
						_LOG.debug("=== DefaultLogForamt this.alias:" + logEmitor.getAlias()
								+ " this.category: " + category + log);
					} else {
						_LOG.debug("=== RealLogFormat :" + log);
						String fLog = null;
						try {
							fLog = logFormat.doLogFormat(log);
						} catch (Throwable e) {
							// A failing formatter leaves fLog null, so the blank check below skips
							// the entry.
							_LOG.error("logFormat error:", e);
						}
						
						//处理后的日志没有有意义数据，进行下一次循环
						if(StringUtils.isBlank(fLog)){
							continue;
						}


						_LOG.debug("=== doLogFormt:" + fLog);

						// point is where the current line starts; for "a\nb", "a" is sent when
						// i=1, point becomes 2, and "b" is sent by the tail check below.
						int point = 0;
						for (int i = 0; i < fLog.length(); i++) {

							if ('\n' == fLog.charAt(i)) {

								// Two newlines in a row still send a record that holds only the
								// category.
								String sendLog = category
										+ StringUtils.substring(fLog, point, i);
								point = i + 1;
								AGENT_LOG.info(sendLog);
								logEmitor.getSendLogSize().getAndIncrement();
								_LOG.debug("=== sendLog:" + sendLog);

							}

						}

						// Sends text after the last newline; if fLog ends with '\n', there is
						// nothing more to send.
						if (point != fLog.length()) {

							String subLog = category
									+ StringUtils.substring(fLog, point);

							AGENT_LOG.info(subLog);
							logEmitor.getSendLogSize().getAndIncrement();
							_LOG.debug("=== sendLog end:" + subLog);

						}

					}

				} catch (Exception e) {
					_LOG.error("send log error "+logEmitor.getLogType()+"_"+logEmitor.getLogSlice(), e);

				}

			} catch (InterruptedException e) {
				// The loop keeps going after an interrupt, so only stop() ends this thread.
				if(null == logType){
					_LOG.error("get a logType ,take form logDataQueue Interrupted", e);
				}
				
			} catch (Throwable e) {
				_LOG.error("send logType error:", e);
			}

		}
		
		_LOG.info(Thread.currentThread().getName()+": now is stoped!");


	}







	@Override
	public void stop() {
		 this.isSend = false ;
		 
	}

}
