package tv.zalvetra.console.api;

/**
 * The signed-in gamer: uuid and user name.
 */
public class GamerInfo {
	private final String uuid;
	private final String username;

	public GamerInfo(String uuid, String username) {
		this.uuid = uuid;
		this.username = username;
	}

	public String getUuid() {
		return uuid;
	}

	public String getUsername() {
		return username;
	}
}
