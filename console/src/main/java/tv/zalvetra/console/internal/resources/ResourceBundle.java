package tv.zalvetra.console.internal.resources;

import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;

import tv.zalvetra.console.internal.resources.StringIds.Button;

/**
 * Locale-keyed string tables. All bundles are registered and filled once, on the first lookup.
 */
public abstract class ResourceBundle
{
	private static final HashMap<Locale, ResourceBundle> bundles = new HashMap<Locale, ResourceBundle>();
	private static boolean initialized;
	
	public static void initialize()
	{
		if (!initialized)
		{
			// Registration order matters: the first bundle registered with a given fallback locale
			// claims that slot.
			register(new EnglishBundle());
			register(new FrenchBundle());
			register(new GermanBundle());
            register(new SpanishBundle());
            register(new ItalianBundle());
            register(new SimplifiedChineseBundle());
            register(new TraditionalChineseBundle());
            
            // The ROOT locale falls back to the English bundle.
            bundles.put(Locale.ROOT, bundles.get(Locale.ENGLISH));
            
			initialized = true;
		}
	}
	
	private static void register(ResourceBundle bundle)
	{
		bundles.put(bundle.getLocale(), bundle);
		
		// A later bundle with the same fallback locale does not replace the earlier one. An exact
		// locale key, however, is always overwritten.
		if (!bundles.containsKey(bundle.getFallbackLocale()))
			bundles.put(bundle.getFallbackLocale(), bundle);
		
		bundle.populate();
	}
	
	/**
	 * Returns a bundle for the default locale; the name is not used.
	 * 
	 * Note that the bundle may not target that precise locale, it may be a
	 * language-only or ROOT bundle instead.
	 * 
	 * @param bundleName Ignored
	 * @return The resolved resource bundle
	 * @throws MissingResourceException If the resource bundle could not be
	 *         resolved
	 */
	public static ResourceBundle getBundle(String bundleName)
	{
		return getBundle(bundleName, Locale.getDefault());
	}
	
	/**
	 * Returns a bundle for the given locale.
	 * 
	 * Note that the bundle may not target that precise locale, it may be a
	 * language-only or ROOT bundle instead.
	 * 
	 * @param bundleName Ignored
	 * @param locale The locale to load, e.g. Locale.ENGLISH
	 * @return The resolved resource bundle
	 * @throws MissingResourceException If the resource bundle could not be
	 *         resolved
	 */
	public static ResourceBundle getBundle(String bundleName, Locale locale) throws MissingResourceException
	{
		initialize();
		
		if (locale == null)
		throw new NullPointerException();
		
		// Resolution order is the exact locale, then language only, then ROOT; e.g. fr_CA tries
		// fr_CA, then fr, then ROOT.
		ResourceBundle result = bundles.get(locale);
		if (result == null)
		{
			Log.w("ResourceBundle", "No loaded resource for locale: " + locale.toString());
			
			// If exact match fails (variant), try language-only
			result = bundles.get(new Locale(locale.getLanguage()));
			
			// If that fails too, fall back to ROOT, if overridden
			if (result == null)
				result = bundles.get(Locale.ROOT);
			
			if (result == null)
			throw new MissingResourceException("No loaded resource for locale: " + locale.toString(), "tv.zalvetra.console.internal.resources.ResourceBundle", locale.toString()); 
		}
		
		return result;
	}
	
	public final String get(String name) throws MissingResourceException
	{
		// valueOf throws IllegalArgumentException for an unknown name, not
		// MissingResourceException.
		return this.getString(Button.valueOf(name));
	}
	
	public final String getString(Button button) throws MissingResourceException
	{
		return lookup(button, true, true);
	}
	
	private String lookup(Button id, boolean doFallback, boolean throwException) throws MissingResourceException
	{
		String result = strings.get(id);
		
		if (result == null && doFallback)
		{
			// A missing string falls back to the English bundle. That lookup passes false, false,
			// so it neither recurses nor throws, and the error is reported against this bundle.
			ResourceBundle fallback = getBundle("", Locale.ENGLISH);
			
			if (fallback != null)
				result = fallback.lookup(id, false, false);
		}
		
		if (throwException && result == null)
			throw new MissingResourceException("No string for id", this.getClass().getName(), id.name());
		
		return result;
	}
	
	protected abstract Locale getLocale();
	protected abstract Locale getFallbackLocale();
	  
	protected abstract void populate();
	
	private final HashMap<Button, String> strings = new HashMap<Button, String>();
	
	protected final void putString(Button id, String string)
	{
		// A later put replaces the earlier string; the duplicate is only logged.
		if (strings.containsKey(id))
			Log.w("ResourceBundle", String.format("Registering duplicate resource: %s = \"%s\", overrides \"%s\"", id.name(), string, strings.get(id)));
		
		strings.put(id, string);
	}
}
