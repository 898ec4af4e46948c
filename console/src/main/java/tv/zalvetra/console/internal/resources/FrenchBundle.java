/*
 * French text for 18 of the 39 string ids: the direction pad, stick and navigation labels, the
 * install prompt title, and the Install, Cancel and OK buttons.
 */
package tv.zalvetra.console.internal.resources;

import java.util.Locale;

import tv.zalvetra.console.internal.resources.StringIds.Button;

/**
 * French.
 */
class FrenchBundle extends ResourceBundle
{
	@Override
	protected Locale getLocale()
	{
		// The primary locale is French as used in France, while the fallback is language-only
		// French.
		return new Locale("fr", "FR");
	}

	@Override
	protected Locale getFallbackLocale()
	{
		return Locale.FRENCH;
	}

	@Override
	protected void populate()
	{
		// Letter and shoulder buttons and the framework install messages are not put here.
		putString(Button.buttons_back, "Retour");
		putString(Button.buttons_dpad, "Croix");
		putString(Button.buttons_dpad_down, "Croix bas");
		putString(Button.buttons_dpad_left, "Croix gauche");
		putString(Button.buttons_dpad_right, "Croix droite");
		putString(Button.buttons_dpad_up, "Croix haut");
		putString(Button.buttons_home, "Accueil");
		putString(Button.buttons_next, "Suivant");
		putString(Button.buttons_power, "Marche");
		putString(Button.buttons_previous, "Précédent");
		putString(Button.buttons_select, "Sélection");
		putString(Button.buttons_start, "Démarrer");
		putString(Button.buttons_stick_l, "Stick gauche");
		putString(Button.buttons_stick_r, "Stick droit");
		putString(Button.framework_install_prompt_title, "Framework de la console");
		putString(Button.install, "Installer");
		putString(Button.cancel, "Annuler");
		putString(Button.ok, "OK");
	}
}
