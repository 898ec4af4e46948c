/*
 * Declares the keys under which the resource bundles store and look up their localised texts.
 */
package tv.zalvetra.console.internal.resources;

/**
 * Ids of the localised strings the bundles hold.
 */
public class StringIds
{
	/**
	 * Despite its name, the enum holds 39 ids: 28 controller button names and 11 texts for the
	 * framework install and update dialogs and their buttons.
	 */
	public enum Button
	{
		buttons_a,
		buttons_b,
		buttons_back,
		buttons_dpad,
		buttons_dpad_down,
		buttons_dpad_left,
		buttons_dpad_right,
		buttons_dpad_up,
		buttons_home,
		buttons_l1,
		buttons_l2,
		buttons_l3,
		buttons_next,
		buttons_o,
		buttons_ouya_home,
		buttons_ouya_menu,
		buttons_power,
		buttons_previous,
		buttons_r1,
		buttons_r2,
		buttons_r3,
		buttons_select,
		buttons_start,
		buttons_stick_l,
		buttons_stick_r,
		buttons_u,
		buttons_x,
		buttons_y,
		framework_installing_progress_title,
		framework_installing_progress_message,
		framework_install_required_message,
		framework_update_required_message,
		framework_install_prompt_title,
		install,
		cancel,
		framework_install_failed_prompt_title,
		update_required_cannot_continue_message,
		install_required_cannot_continue_message,
		ok,
	}
}
