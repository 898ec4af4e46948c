/*
 * Traditional Chinese text for 18 of the 39 string ids: the direction pad, sticks, navigation
 * buttons, the install prompt title, and the Install, Cancel and OK buttons.
 */
package tv.zalvetra.console.internal.resources;

import java.util.Locale;

import tv.zalvetra.console.internal.resources.StringIds.Button;

/**
 * Traditional Chinese.
 */
class TraditionalChineseBundle extends ResourceBundle
{
	@Override
	protected Locale getLocale()
	{
		// Locale.TRADITIONAL_CHINESE is zh_TW. Its fallback, Locale.CHINESE, is shared with the
		// simplified bundle.
		return Locale.TRADITIONAL_CHINESE;
	}

	@Override
	protected Locale getFallbackLocale()
	{
		return Locale.CHINESE;
	}

	@Override
	protected void populate()
	{
		// Back and Cancel use the same characters as in the simplified bundle.
		putString(Button.buttons_back, "返回");
		putString(Button.buttons_dpad, "方向鍵");
		putString(Button.buttons_dpad_down, "方向鍵下");
		putString(Button.buttons_dpad_left, "方向鍵左");
		putString(Button.buttons_dpad_right, "方向鍵右");
		putString(Button.buttons_dpad_up, "方向鍵上");
		putString(Button.buttons_home, "主頁");
		putString(Button.buttons_next, "下一個");
		putString(Button.buttons_power, "電源");
		putString(Button.buttons_previous, "上一個");
		putString(Button.buttons_select, "選擇");
		putString(Button.buttons_start, "開始");
		putString(Button.buttons_stick_l, "左搖桿");
		putString(Button.buttons_stick_r, "右搖桿");
		putString(Button.framework_install_prompt_title, "主機框架");
		putString(Button.install, "安裝");
		putString(Button.cancel, "取消");
		putString(Button.ok, "確定");
	}
}
