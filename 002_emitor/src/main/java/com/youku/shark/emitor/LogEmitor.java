package com.youku.shark.emitor;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.youku.data.metrics.ExtMetricRegistry;
import com.youku.data.metrics.utils.MetricRegistryUtils;
import com.youku.shark.commons.server.Stopable;
import com.youku.shark.commons.utils.IPv4Util;
import com.youku.shark.emitor.logformat.DefaultLogFormat;
import com.youku.shark.emitor.logformat.ILogFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class LogEmitor implements Stopable {
	private static final Logger _LOG = Logger.getLogger(LogEmitor.class);
	private static final Logger CHECK_LOG = Logger.getLogger("ykemitcheck");
	/** 日志处理参数 */
	private EmitParam emitParam;
	/** 当前读取的日志文件 */
	private RandomAccessFile reader;
	/** 日志类型 */
	private String logType;
	/** 日志别名 */
	private String alias;
	/** 当前的日志时间片 */
	private String logSlice;

	private int sliceInterval;
	/** 上次加载目标文件时间 */
	private long lastLoad;
	/** 日志格式化 */
	private ILogFormat logFormat;
	/** 一次处理的总日志条数 */
	private AtomicLong emitSize = new AtomicLong();
	/** 一次处理发送的条数 */
	private AtomicLong sendLogSize = new AtomicLong();

	private String category;
	/** 可变日志的续读位置 */
	private long muPoint;

	private Meter offerLost;

	private final ThreadLocal<SimpleDateFormat> hourFormate = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyyMMddHH");
		}
	};

	private final ThreadLocal<SimpleDateFormat> minFormate = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyyMMddHHmm");
		}
	};

	private final ThreadLocal<SimpleDateFormat> dayFormate = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyyMMdd");
		}
	};

	private static final ThreadLocal<byte[]> bytebuf = new ThreadLocal<byte[]>() {
		@Override
		protected byte[] initialValue() {
			return new byte[1024 * 1024 * 10];
		}
	};
	private final ThreadLocal<ByteArrayOutputStream> linebuf = new ThreadLocal<ByteArrayOutputStream>() {
		@Override
		protected ByteArrayOutputStream initialValue() {
			return new ByteArrayOutputStream(4096);
		}
	};

	public LogEmitor(EmitParam emitParam, String logSlice, long offset)
			throws IOException {
		this.emitParam = emitParam;
		this.logType = emitParam.getLogtype();
		this.alias = emitParam.getAlias();
		this.logSlice = logSlice;
		if (StringUtils.isNotBlank(emitParam.getCategory())) {
			this.category = emitParam.getCategory() + '\u0002';
		} else {
			this.category = this.logType + '\u0002';
		}
		generateMetric(emitParam);
		load(logSlice, offset);
		optimizeParam();
	}

	private void generateMetric(EmitParam emitParam) {
		if (emitParam.isMetric()
				&& StringUtils.isNotBlank(emitParam.getSysId())
				&& StringUtils.isNotBlank(emitParam.getSceneId())) {
			ExtMetricRegistry metrics = MetricRegistryUtils.getExtMetricReg();
			metrics.register(ExtMetricRegistry.customName(
					emitParam.getSysId(), emitParam.getSceneId(),
					IPv4Util.getLocalInnerIP(), logType + ".emit"),
					new Gauge<Long>() {

						@Override
						public Long getValue() {
							return emitSize.get();
						}

					});
			metrics.register(ExtMetricRegistry.customName(
					emitParam.getSysId(), emitParam.getSceneId(),
					IPv4Util.getLocalInnerIP(), logType + ".send"),
					new Gauge<Long>() {

						@Override
						public Long getValue() {
							return sendLogSize.get();
						}

					});

			metrics.register(ExtMetricRegistry.customName(
					emitParam.getSysId(), emitParam.getSceneId(),
					IPv4Util.getLocalInnerIP(), logType + ".queue.size"),
					new Gauge<Integer>() {

						@Override
						public Integer getValue() {
							return EmitorInstance.getEmitorInstance()
									.getLogDataQueue().size();
						}

					});
			offerLost = metrics.meter(ExtMetricRegistry.customName(
					emitParam.getSysId(), emitParam.getSceneId(),
					IPv4Util.getLocalInnerIP(), logType + ".put.lost"));
		}
	}

	private void initLogFormat() {
		String clazz = emitParam.getFormat();
		if (StringUtils.isNotBlank(clazz)) {
			try {
				logFormat = (ILogFormat) Class.forName(clazz).newInstance();
				_LOG.info("=== instance logFormat success!");
			} catch (InstantiationException e) {
				_LOG.error("instance logFormat exception", e);
			} catch (IllegalAccessException e) {
				_LOG.error("logFormat IllegalAccess exception", e);
			} catch (ClassNotFoundException e) {
				_LOG.error("logFormat ClassNotFound exception", e);
			}
		}
		if (logFormat == null) {
			logFormat = new DefaultLogFormat();
		}

	}

	private void load(String logSlice, long pos) {
		this.logSlice = logSlice;
		String logStorePath = getLogStorePath();
		File tailFile = new File(logStorePath, getAlias() + EmitorConstance.POINT
				+ getCustomSlice(logSlice));
		// 如果这个日志是可变的话 先去当前日志中tail
		if (emitParam.isMutable()) {
			try {
				if (!tailFile.exists()) {
					muPoint = pos;
					_LOG.info("===tailFile not exists the muPoint=pos: " + pos);
				} else {
					muPoint = 0;
					_LOG.info("===tailFile exists the pos: " + pos);
				}
				Date logDate = emitParam.getDefaultRealFormat().parse(logSlice);
				File modFile = new File(logStorePath, getAlias());
				// 未改名的appender文件仍在当前时间片内修改时，直接tail它
				if (modFile.lastModified() >= logDate.getTime()
						&& modFile.lastModified() - logDate.getTime() < getSliceInterval()) {
					_LOG.info("==== the last modFile name :" + modFile.getAbsolutePath());
					tailFile = modFile;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		_LOG.info(Thread.currentThread().getName() + ":[" + logType + "]start load " + logSlice + "_" + pos);
		// 先记录一次当前offset
		EmitorInstance.getEmitorInstance().getOffsetProp().setProperty(logType, logSlice + EmitorConstance.EMITOR_OFFSET_SEPARATOR + pos);
		_LOG.info("==== tail file name :" + tailFile.getAbsolutePath());
		if (tailFile.exists()) {
			try {
				this.reader = new RandomAccessFile(tailFile, EmitorConstance.RAF_MODE);
				this.reader.seek(pos);
			} catch (FileNotFoundException e) {

			} catch (IOException e) {
				_LOG.error(logType + "_" + logSlice + "_" + pos + "seek pos error", e);
				this.reader = null;
			}
		}
	}

	private String getLogStorePath() {
		String logStorePath = EmitorInstance.logStorePath;
		if (StringUtils.isNotBlank(emitParam.getLogStore())) {
			logStorePath = emitParam.getLogStore();
		}
		return logStorePath;
	}

	private int getNextFileDelay() {
		int delay = EmitorInstance.reFileDelay;
		if (emitParam.getReFileDelay() != null) {
			delay = emitParam.getReFileDelay();
		}
		return delay;
	}

	private String getCustomSlice(String logSlice) {
		try {
			Date midDate = emitParam.getDefaultRealFormat().parse(logSlice);
			SimpleDateFormat realFormat = emitParam.getRealFormat();
			return realFormat.format(midDate);
		} catch (ParseException e) {
			_LOG.error("use dateFormat: " + emitParam.getDateFormat()
					+ "parse the logSlice: " + logSlice + " error", e);
			throw new RuntimeException("customDateFormat "
					+ emitParam.getDateFormat() + "parse the logSlice: "
					+ logSlice + "error");
		}

	}

	private void optimizeParam() {
		sliceInterval = emitParam.getRollingMin() * 60 * 1000;
		if (emitParam.getRollingMin() == 60) {
			if (logSlice.length() == 12) {
				logSlice = logSlice.substring(0, 10);
			}
		} else {
			if (logSlice.length() == 10) {
				logSlice = logSlice + "00";
			}
		}
		initLogFormat();
	}

	/**
	 * 
	 * @return false 表示距上次加载不足20秒，或重新加载了当前时间片
	 * @throws IOException
	 * @throws ParseException
	 */
	public boolean emit() throws IOException, ParseException {
		_LOG.debug("start emit .......");
		int readlimit = -1;
		byte[] readbuf = LogEmitor.bytebuf.get();
		if (this.reader != null) {
			long filePointer = this.reader.getFilePointer();
			long pos = filePointer;
			long prePos = filePointer;
			int num;
			if (filePointer < this.reader.length()
					&& (num = this.reader.read(readbuf)) != -1) {
				for (int i = num - 1; i > 0; --i) {
					byte ch = readbuf[i];
					switch (ch) {
					case '\n':
						pos = pos + i + 1;
						readlimit = i;
						i = 0;
					}
				}

				if (pos == prePos) {
					SimpleDateFormat realformat = hourFormate.get();
					if (logSlice.length() == 12) {
						realformat = minFormate.get();
					} else if (logSlice.length() == 8) {
						realformat = dayFormate.get();
					}
					Date logDate = realformat.parse(logSlice);
					if (num == 1024 * 1024 * 10
							|| System.currentTimeMillis() - logDate.getTime() >= sliceInterval
									+ getNextFileDelay()) {
						// 认为这一行就已经读完了
						readlimit = num - 1;
						pos = pos + num;
					}
				}
				if (send(readbuf, 0, readlimit + 1, pos)) {
					// 这个要放到发送日志成功之后在做
					this.muPoint = pos;
					reader.seek(pos);
					EmitorInstance.getEmitorInstance().getOffsetProp().setProperty(logType, logSlice + EmitorConstance.EMITOR_OFFSET_SEPARATOR + pos);
					return true;
				}
				this.muPoint = prePos;
				reader.seek(prePos);
				return true;
			}
		}
		if (System.currentTimeMillis() - lastLoad < 20 * 1000) {
			return false;
		}
		lastLoad = System.currentTimeMillis();
		_LOG.debug("start tail nextSlice .......");
		SimpleDateFormat realformat = hourFormate.get();
		if (this.logSlice.length() == 12) {
			realformat = minFormate.get();
		} else if (this.logSlice.length() == 8) {
			realformat = dayFormate.get();
		}
		Date logDate = realformat.parse(logSlice);
		_LOG.error("start getNextFileDelay " + getNextFileDelay());
		if (System.currentTimeMillis() - logDate.getTime() < sliceInterval
				+ getNextFileDelay()) {
			if (this.reader == null) {
				load(logSlice, 0);
				return false;
			}
		} else {
			if (this.reader != null) {
				_LOG.info(logType + "_" + logSlice + "_" + this.reader.getFilePointer() + ": close this file");
				CHECK_LOG.info(logSlice + "." + logType);
				this.reader.close();
				this.reader = null;
			}
			if (emitParam.isMutable()) {
				File preFile = new File(getLogStorePath(), getAlias() + EmitorConstance.POINT
						+ getCustomSlice(logSlice));
				if (preFile.exists()) {
					muPoint = 0;
				}
				load(realformat.format(new Date(logDate.getTime() + sliceInterval)), muPoint);
				_LOG.info("=== load: " + logType + '.' + getCustomSlice(logSlice)
						+ " sliceInterval: " + sliceInterval);
			} else {
				load(
						realformat.format(new Date(logDate.getTime()
								+ sliceInterval)), 0);
			}
		}

		return true;
	}

	private boolean send(byte[] readbuf, int start, int limit, long pos) {
		int cur = start;
		ByteArrayOutputStream lineBuf = this.linebuf.get();
		lineBuf.reset();
		while (cur < limit) {
			byte ch = readbuf[cur];
			switch (ch) {
			case '\n':
				String nline = new String(lineBuf.toByteArray(),
						EmitorConstance.CSET);
				realSend(nline);
				lineBuf.reset();
				break;
			default:
				lineBuf.write(ch);
				break;
			}
			cur++;
		}
		// 时间片结束或缓冲区满时，末尾没有换行的一行也发送
		if (lineBuf.size() > 0) {
			realSend(new String(lineBuf.toByteArray(), EmitorConstance.CSET));
		}
		return true;
	}

	private void realSend(String log) {
		long pos = this.emitSize.getAndIncrement();
		long speed = EmitorInstance.getEmitorInstance().getEmitConf().getEmitSpeed();
		if (speed != -1 && pos % speed == 0) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				_LOG.error("realSend sleep exception", e);
			}
		}

		log = logType + EmitorConstance.TAB + log;
		try {
			EmitorInstance.getEmitorInstance().getLogDataQueue().put(log);
		} catch (InterruptedException e) {
			if (emitParam.isMetric()) {
				offerLost.mark();
			}
			_LOG.error("offer the log interrupted! ");
		}
	}

	@Override
	public void stop() {
		if (reader != null) {
			long newPos = 0;
			try {
				newPos = reader.getFilePointer();
			} catch (Exception e) {
				_LOG.error("stop Emitor ,but can't not get offset pos,then set to ZERO", e);
			}
			EmitorInstance.getEmitorInstance().getOffsetProp().setProperty(logType, logSlice + EmitorConstance.EMITOR_OFFSET_SEPARATOR + newPos);
		} else {
			EmitorInstance.getEmitorInstance().getOffsetProp().setProperty(logType, logSlice + EmitorConstance.EMITOR_OFFSET_SEPARATOR + 0);
		}
	}

	public void setEmitParam(EmitParam emitParam) {
		this.emitParam = emitParam;
		optimizeParam();
	}

	public String getLogSlice() {
		return this.logSlice;
	}

	public String getLogType() {
		return this.logType;
	}

	public String getAlias() {
		if (StringUtils.isBlank(this.alias)) {
			return this.logType;
		} else {
			return this.alias;
		}

	}

	public RandomAccessFile getReader() {
		return this.reader;
	}

	public EmitParam getEmitParam() {
		return emitParam;
	}

	public void setOffline() {
		this.getEmitParam().setOffLine(true);
	}

	public String getCategory() {
		return category;
	}

	public ILogFormat getLogFormat() {
		return logFormat;
	}

	public long getMuPoint() {
		return muPoint;
	}

	public int getSliceInterval() {
		if (sliceInterval == 0) {
			return emitParam.getRollingMin() * 60 * 1000;
		}
		return sliceInterval;
	}

	public AtomicLong getEmitSize() {
		return emitSize;
	}

	public AtomicLong getSendLogSize() {
		return sendLogSize;
	}

	public Meter getOfferLost() {
		return offerLost;
	}

}
