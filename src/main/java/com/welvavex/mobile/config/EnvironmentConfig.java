/*
 * Holds one compile-time string constant naming a server host, in a final class.
 */
package com.welvavex.mobile.config;

public final class EnvironmentConfig {
	
	public static final String SERVER_URL = "www.app-server.example";

} // class EnvironmentConfig
