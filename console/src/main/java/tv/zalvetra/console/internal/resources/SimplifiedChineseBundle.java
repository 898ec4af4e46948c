/*
 * Simplified Chinese text for 18 of the 39 string ids: the direction pad, sticks, navigation
 * buttons, the install prompt title, and the Install, Cancel and OK buttons.
 */
package tv.zalvetra.console.internal.resources;

import java.util.Locale;

import tv.zalvetra.console.internal.resources.StringIds.Button;

/**
 * Simplified Chinese.
 */
class SimplifiedChineseBundle extends ResourceBundle
{
	@Override
	protected Locale getLocale()
	{
		// Locale.SIMPLIFIED_CHINESE is zh_CN. The fallback, Locale.CHINESE, is language-only and
		// is also the traditional bundle's fallback.
		return Locale.SIMPLIFIED_CHINESE;
	}

	@Override
	protected Locale getFallbackLocale()
	{
		return Locale.CHINESE;
	}

	@Override
	protected void populate()
	{
		putString(Button.buttons_back, "返回");
		putString(Button.buttons_dpad, "方向键");
		putString(Button.buttons_dpad_down, "方向键下");
		putString(Button.buttons_dpad_left, "方向键左");
		putString(Button.buttons_dpad_right, "方向键右");
		putString(Button.buttons_dpad_up, "方向键上");
		putString(Button.buttons_home, "主页");
		putString(Button.buttons_next, "下一个");
		putString(Button.buttons_power, "电源");
		putString(Button.buttons_previous, "上一个");
		putString(Button.buttons_select, "选择");
		putString(Button.buttons_start, "开始");
		putString(Button.buttons_stick_l, "左摇杆");
		putString(Button.buttons_stick_r, "右摇杆");
		putString(Button.framework_install_prompt_title, "主机框架");
		putString(Button.install, "安装");
		putString(Button.cancel, "取消");
		putString(Button.ok, "确定");
	}
}
