/*
 * Stand-in for the maker's metrics library: the one registry, reported to the
 * "metrics" logger once a minute in place of the monitoring system.
 */
package com.youku.data.metrics.utils;

import com.codahale.metrics.Slf4jReporter;
import com.youku.data.metrics.ExtMetricRegistry;

import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

public class MetricRegistryUtils {

	private static ExtMetricRegistry extMetricReg;

	public static synchronized ExtMetricRegistry getExtMetricReg() {
		if (extMetricReg == null) {
			extMetricReg = new ExtMetricRegistry();
			Slf4jReporter.forRegistry(extMetricReg).outputTo(LoggerFactory.getLogger("metrics")).build()
					.start(1, TimeUnit.MINUTES);
		}
		return extMetricReg;
	}

}
