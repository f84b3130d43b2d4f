/*
 * Holds the application version string as a compile-time constant.
 */
package com.ralvalor.dataferry.thrift.start;

public class Version {
	public static final String VERSION = "0.3.5";
	
}
