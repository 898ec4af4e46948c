package tv.zalvetra.console.api;

/**
 * Constant strings for intent actions, categories and extras. Actions and categories share the
 * "tv.zalvetra.intent" prefix, while the extra key is a bare name.
 */
public class OuyaIntent {
	/**
	 * Ouya action intents.
	 */
	public static final String ACTION_MASTER_ACCOUNT_CHANGED = "tv.zalvetra.intent.action.MASTER_ACCOUNT_CHANGED";
	public static final String ACTION_MENUAPPEARING = "tv.zalvetra.intent.action.OUYA_MENU_APPEARING";

	/**
	 * Used to detect if an Ouya launcher needs to be updated.
	 */
	public static final String ACTION_LAUNCHER_OUT_OF_DATE = "tv.zalvetra.intent.action.LAUNCHER_OUT_OF_DATE";

	/**
	 * Ouya intent categories.
	 */
	public static final String CATEGORY_GAME = "tv.zalvetra.intent.category.GAME";
	public static final String CATEGORY_APP = "tv.zalvetra.intent.category.APP";

	/**
	 * Ouya intent extras.
	 */
	public static final String EXTRA_INTERNAL_ID = "internalId";

}
