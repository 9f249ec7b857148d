/*
 * Stand-in for the maker's metrics library (com.youku.data.metrics), which is not
 * served: a metrics-core registry with the members that the emitor calls.
 */
package com.youku.data.metrics;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;

public class ExtMetricRegistry extends MetricRegistry {

	/** one dotted name: sysId.sceneId.ip.name */
	public static String customName(String sysId, String sceneId, String ip, String name) {
		return MetricRegistry.name(sysId, sceneId, ip, name);
	}

	/** a name registered again replaces the old metric */
	@Override
	public synchronized <T extends Metric> T register(String name, T metric) {
		remove(name);
		return super.register(name, metric);
	}

}
