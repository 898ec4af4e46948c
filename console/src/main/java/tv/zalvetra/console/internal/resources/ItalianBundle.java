/*
 * Italian text for 18 of the 39 string ids, covering the direction pad, sticks, navigation
 * buttons, the install prompt title, and the Install, Cancel and OK buttons. Letter buttons and
 * install messages are left out.
 */
package tv.zalvetra.console.internal.resources;

import java.util.Locale;

import tv.zalvetra.console.internal.resources.StringIds.Button;

/**
 * Italian.
 */
class ItalianBundle extends ResourceBundle
{
	@Override
	protected Locale getLocale()
	{
		// it_IT is the primary locale, and language-only Italian is the fallback.
		return new Locale("it", "IT");
	}

	@Override
	protected Locale getFallbackLocale()
	{
		return Locale.ITALIAN;
	}

	@Override
	protected void populate()
	{
		putString(Button.buttons_back, "Indietro");
		putString(Button.buttons_dpad, "Croce direzionale");
		putString(Button.buttons_dpad_down, "Croce giù");
		putString(Button.buttons_dpad_left, "Croce sinistra");
		putString(Button.buttons_dpad_right, "Croce destra");
		putString(Button.buttons_dpad_up, "Croce su");
		putString(Button.buttons_home, "Home");
		putString(Button.buttons_next, "Avanti");
		putString(Button.buttons_power, "Accensione");
		// Previous gets the same text as Back, and Home keeps its English label.
		putString(Button.buttons_previous, "Indietro");
		putString(Button.buttons_select, "Seleziona");
		putString(Button.buttons_start, "Avvia");
		putString(Button.buttons_stick_l, "Levetta sinistra");
		putString(Button.buttons_stick_r, "Levetta destra");
		putString(Button.framework_install_prompt_title, "Framework della console");
		putString(Button.install, "Installa");
		putString(Button.cancel, "Annulla");
		putString(Button.ok, "OK");
	}
}
