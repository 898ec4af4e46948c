/*
 * English strings keyed by StringIds.Button. populate puts one text for each of the enum's 39 ids,
 * so this is the one bundle in which a lookup for any id finds a value. Both getLocale and
 * getFallbackLocale return the language-only Locale.ENGLISH, while every other bundle's primary
 * locale also names a country.
 */
package tv.zalvetra.console.internal.resources;

import java.util.Locale;

import tv.zalvetra.console.internal.resources.StringIds.Button;

/**
 * English; holds every id, and missing ids in the other bundles fall back to it.
 */
class EnglishBundle extends ResourceBundle
{
	@Override
	protected Locale getLocale()
	{
		return Locale.ENGLISH;
	}

	@Override
	protected Locale getFallbackLocale()
	{
		return Locale.ENGLISH;
	}

	@Override
	protected void populate()
	{
		// Letter, shoulder and stick-click buttons keep their printed labels; no other bundle puts
		// these ids.
		putString(Button.buttons_a, "A");
		putString(Button.buttons_b, "B");
		putString(Button.buttons_back, "Back");
		putString(Button.buttons_dpad, "D-Pad");
		putString(Button.buttons_dpad_down, "D-Pad Down");
		putString(Button.buttons_dpad_left, "D-Pad Left");
		putString(Button.buttons_dpad_right, "D-Pad Right");
		putString(Button.buttons_dpad_up, "D-Pad Up");
		putString(Button.buttons_home, "Home");
		putString(Button.buttons_l1, "L1");
		putString(Button.buttons_l2, "L2");
		putString(Button.buttons_l3, "L3");
		putString(Button.buttons_next, "Next");
		putString(Button.buttons_o, "O");
		putString(Button.buttons_ouya_home, "Console Home");
		putString(Button.buttons_ouya_menu, "Menu");
		putString(Button.buttons_power, "Power");
		putString(Button.buttons_previous, "Previous");
		putString(Button.buttons_r1, "R1");
		putString(Button.buttons_r2, "R2");
		putString(Button.buttons_r3, "R3");
		putString(Button.buttons_select, "Select");
		putString(Button.buttons_start, "Start");
		putString(Button.buttons_stick_l, "Left Stick");
		putString(Button.buttons_stick_r, "Right Stick");
		putString(Button.buttons_u, "U");
		putString(Button.buttons_x, "X");
		putString(Button.buttons_y, "Y");
		// The installing, install-required, update-required, failure and cannot-continue texts
		// below exist only in this bundle. Every other bundle puts just the prompt title and the
		// Install, Cancel and OK labels.
		putString(Button.framework_installing_progress_title, "Installing");
		putString(Button.framework_installing_progress_message, "Installing the console framework...");
		putString(Button.framework_install_required_message, "This game needs the console framework. Install it now?");
		putString(Button.framework_update_required_message, "This game needs a newer console framework. Update it now?");
		putString(Button.framework_install_prompt_title, "Console framework");
		putString(Button.install, "Install");
		putString(Button.cancel, "Cancel");
		putString(Button.framework_install_failed_prompt_title, "Framework not installed");
		putString(Button.update_required_cannot_continue_message, "The game cannot continue without the framework update.");
		putString(Button.install_required_cannot_continue_message, "The game cannot continue without the framework.");
		putString(Button.ok, "OK");
	}
}
