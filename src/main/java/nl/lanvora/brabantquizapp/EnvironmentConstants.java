/*
 * Environment-specific endpoints: the web app address and the push registration template.
 */
package nl.lanvora.brabantquizapp;

public class EnvironmentConstants {
	public static final String WEB_URL = "https://webapp.example/";
	/**
	 * Format template with two %s slots, filled in order with the push token and then the user id.
	 */
	public static final String API_PUSH_NOTIFICATION = "https://api.webapp.example/registerDevice?deviceType=android&token=%s&userId=%s";
}
