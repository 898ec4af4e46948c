/*
 * Spanish text for 18 of the 39 string ids: the direction pad, sticks, navigation buttons, the
 * install prompt title, and the Install, Cancel and OK buttons.
 */
package tv.zalvetra.console.internal.resources;

import java.util.Locale;

import tv.zalvetra.console.internal.resources.StringIds.Button;

/**
 * Spanish.
 */
class SpanishBundle extends ResourceBundle
{
	@Override
	protected Locale getLocale()
	{
		return new Locale("es", "ES");
	}

	@Override
	protected Locale getFallbackLocale()
	{
		// Locale has no Spanish constant, so the language-only fallback is built from the code es.
		return new Locale("es");
	}

	@Override
	protected void populate()
	{
		putString(Button.buttons_back, "Atrás");
		putString(Button.buttons_dpad, "Cruceta");
		putString(Button.buttons_dpad_down, "Cruceta abajo");
		putString(Button.buttons_dpad_left, "Cruceta izquierda");
		putString(Button.buttons_dpad_right, "Cruceta derecha");
		putString(Button.buttons_dpad_up, "Cruceta arriba");
		putString(Button.buttons_home, "Inicio");
		putString(Button.buttons_next, "Siguiente");
		putString(Button.buttons_power, "Encendido");
		putString(Button.buttons_previous, "Anterior");
		putString(Button.buttons_select, "Seleccionar");
		putString(Button.buttons_start, "Empezar");
		putString(Button.buttons_stick_l, "Palanca izquierda");
		putString(Button.buttons_stick_r, "Palanca derecha");
		putString(Button.framework_install_prompt_title, "Framework de la consola");
		putString(Button.install, "Instalar");
		putString(Button.cancel, "Cancelar");
		// OK is translated here, while the French, German and Italian bundles keep it as OK.
		putString(Button.ok, "Aceptar");
	}
}
