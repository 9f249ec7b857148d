/*
 * Reads trimmed values from Properties loaded from the classpath or from a file. It also posts
 * alert messages as a URL-encoded form to a gateway whose URL comes from a system property.
 */
package com.youku.shark.commons.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

	private static Logger _LOG = LoggerFactory.getLogger(Utils.class);

	/** 短信/邮件网关地址的系统属性 */
	public static final String MSG_URL = "shark.msg.url";

	public static int getInt(Properties props, String key, int dflt) {
		String value = props.getProperty(key);
		// A non-numeric value throws NumberFormatException instead of returning the default; for
		// example, " 42 " yields 42.
		return value == null ? dflt : Integer.parseInt(value.trim());
	}

	public static String getString(Properties props, String key, String dflt) {
		String value = props.getProperty(key);
		return value == null ? dflt : value.trim();
	}

	/**
	 * 从clazz的类加载器读取配置文件
	 */
	public static Properties loadPropsByCL(String name, Class<?> clazz) {
		Properties props = new Properties();
		InputStream in = clazz.getClassLoader().getResourceAsStream(name);
		// A missing resource is not treated as an error: the caller gets an empty Properties, so
		// getInt and getString calls on it return their defaults.
		if (in == null) {
			_LOG.warn(name + " not found in class path, use defaults");
			return props;
		}
		try {
			props.load(in);
			in.close();
		} catch (IOException e) {
			_LOG.error("load " + name + " error", e);
		}
		return props;
	}

	public static Properties loadProps(String path) throws IOException {
		Properties props = new Properties();
		InputStream in = new FileInputStream(path);
		try {
			props.load(in);
		} finally {
			// The file is closed even when load throws, and the IOException still reaches the
			// caller.
			in.close();
		}
		return props;
	}

	/** 发邮件 */
	public static void sendMsg(String title, String content, String receiver) {
		sendMsg(title, content, receiver, "0");
	}

	/**
	 * 经网关发送告警，type为"1"时发短信，否则发邮件
	 */
	public static void sendMsg(String title, String content, String receiver, String type) {
		String url = System.getProperty(MSG_URL);
		// Without the property, the message is only logged at warn level and dropped.
		if (url == null) {
			_LOG.warn("no " + MSG_URL + " set, msg not sent to " + receiver + ": " + title + " " + content);
			return;
		}
		try {
			// Title, content and receiver are URL-encoded as UTF-8, but type is appended as given.
			byte[] body = ("title=" + URLEncoder.encode(title, "UTF-8") + "&content=" + URLEncoder.encode(content, "UTF-8")
					+ "&receiver=" + URLEncoder.encode(receiver, "UTF-8") + "&type=" + type).getBytes("UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			// A non-200 response is only logged; the method returns normally, so callers cannot
			// tell whether a message was delivered.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				_LOG.error("send msg to " + receiver + " failed, http code " + conn.getResponseCode());
			}
			conn.disconnect();
		} catch (IOException e) {
			_LOG.error("send msg to " + receiver + " error", e);
		}
	}

}
