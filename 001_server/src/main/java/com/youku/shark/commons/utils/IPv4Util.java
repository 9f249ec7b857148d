/*
 * Finds a site-local IPv4 address by scanning every network interface. If none is found it falls
 * back to the local host address, and if any lookup throws it falls back to the loopback literal.
 */
package com.youku.shark.commons.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IPv4Util {

	private static Logger _LOG = LoggerFactory.getLogger(IPv4Util.class);

	/**
	 * 本机内网IPv4地址，没有时取本机地址
	 */
	public static String getLocalInnerIP() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					// The first match in enumeration order wins, so which private address is
					// returned depends on the platform's interface order.
					if (addr instanceof Inet4Address && addr.isSiteLocalAddress()) {
						return addr.getHostAddress();
					}
				}
			}
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			_LOG.warn("can not get local inner ip", e);
			return "127.0.0.1";
		}
	}

}
