/*
 * Keeps the supplied Properties for subclasses to read through the protected field.
 */
package com.youku.shark.commons.utils;

import java.util.Properties;

/**
 * 配置基类，持有加载好的配置项
 */
public class ZKConfig {

	protected Properties props;

	public ZKConfig(Properties props) {
		this.props = props;
	}

}
