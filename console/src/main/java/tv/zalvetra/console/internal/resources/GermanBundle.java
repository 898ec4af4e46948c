/*
 * German text for 18 of the 39 string ids, covering the direction pad, sticks, navigation buttons,
 * the install prompt title, and the Install, Cancel and OK buttons. Letter buttons and install
 * messages are left out.
 */
package tv.zalvetra.console.internal.resources;

import java.util.Locale;

import tv.zalvetra.console.internal.resources.StringIds.Button;

/**
 * German.
 */
class GermanBundle extends ResourceBundle
{
	@Override
	protected Locale getLocale()
	{
		// de_DE is the primary locale, and language-only German is the fallback.
		return new Locale("de", "DE");
	}

	@Override
	protected Locale getFallbackLocale()
	{
		return Locale.GERMAN;
	}

	@Override
	protected void populate()
	{
		putString(Button.buttons_back, "Zurück");
		putString(Button.buttons_dpad, "Steuerkreuz");
		putString(Button.buttons_dpad_down, "Steuerkreuz unten");
		putString(Button.buttons_dpad_left, "Steuerkreuz links");
		putString(Button.buttons_dpad_right, "Steuerkreuz rechts");
		putString(Button.buttons_dpad_up, "Steuerkreuz oben");
		putString(Button.buttons_home, "Startseite");
		putString(Button.buttons_next, "Weiter");
		putString(Button.buttons_power, "Ein/Aus");
		// Previous gets the same text as Back, so the two ids show alike.
		putString(Button.buttons_previous, "Zurück");
		putString(Button.buttons_select, "Auswahl");
		putString(Button.buttons_start, "Start");
		putString(Button.buttons_stick_l, "Linker Stick");
		putString(Button.buttons_stick_r, "Rechter Stick");
		putString(Button.framework_install_prompt_title, "Konsolen-Framework");
		putString(Button.install, "Installieren");
		putString(Button.cancel, "Abbrechen");
		putString(Button.ok, "OK");
	}
}
