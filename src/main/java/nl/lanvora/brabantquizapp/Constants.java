/*
 * App-wide constants shared between the push token broadcast and the web bridge.
 */
package nl.lanvora.brabantquizapp;

public class Constants {
	public static final String EVENT_TOKEN_RECEIVED = "events.TOKEN_RECEIVED";
	public static final String NATIVE_SCHEME = "appnative:";
	/**
	 * Equals the length of NATIVE_SCHEME, which is 10 characters.
	 */
	public static final int NATIVE_SCHEME_OFFSET = 10;
}
