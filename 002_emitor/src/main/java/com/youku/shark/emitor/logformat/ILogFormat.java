/*
 * Contract for a single hook mapping a raw log string to formatted text.
 */
package com.youku.shark.emitor.logformat;

public interface ILogFormat {
	
	public String doLogFormat(String log);

}
