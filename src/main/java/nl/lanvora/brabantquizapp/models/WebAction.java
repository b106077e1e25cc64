package nl.lanvora.brabantquizapp.models;

/**
 * A message that the page sends through the "Android" interface, filled from its JSON by Gson.
 */
public class WebAction {

	private String method;

	private String userId;

	private String url;

	private String text;

	public String getMethod() {
		return method;
	}

	public String getUserId() {
		return userId;
	}

	public String getUrl() {
		return url;
	}

	public String getText() {
		return text;
	}
}
