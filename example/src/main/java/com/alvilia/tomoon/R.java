package com.alvilia.tomoon;

/**
 * Wrapper class that holds all resource ID's.
 * <p>
 * This class is organized into the following inner classes:
 * <ul>
 * <li>style: Contains style resource ID's.</li>
 * <li>drawable: Contains drawable resource ID's.</li>
 * <li>raw: Contains raw asset ID's.</li>
 * <li>attr: Contains attribute ID's.</li>
 * </ul>
 */
public final class R{
	/**
	 * Contains style resource ID's.
	 */
	public static final class style{
		/** Transparent theme. **/
		public static final int Theme_transparent=2130968576;
	}

	/**
	 * Contains drawable resource ID's.
	 * <p>
	 * This class provides properties that can be used to access resource files held in the
	 * "res/drawable" directory.
	 */
	public static final class drawable{
		public static final int banner=2130837504;
		public static final int close_button_normal=2130837505;
		public static final int close_button_pressed=2130837506;
		public static final int corona_statusbar_icon_default=2130837507;
		public static final int ic_maps_indicator_current_position=2130837508;
		public static final int ic_maps_indicator_current_position_anim1=2130837509;
		public static final int ic_maps_indicator_current_position_anim2=2130837510;
		public static final int ic_maps_indicator_current_position_anim3=2130837511;
		public static final int ic_menu_camera=2130837512;
		public static final int ic_menu_refresh=2130837513;
		public static final int icon=2130837514;
		public static final int ouya_icon=2130837515;
		public static final int ouya_xiaomi_icon=2130837516;
	}

	/**
	 * Contains raw asset ID's.
	 * <p>
	 * This class provides properties that can be used to access resource files held in the
	 * "res/raw" directory.
	 */
	public static final class raw{
		public static final int corona_3rd_party_licenses=2130903040;
		public static final int corona_asset_widget_theme_android=2130903041;
		public static final int corona_asset_widget_theme_android_2x=2130903042;
		public static final int corona_asset_widget_theme_android_holo_dark=2130903043;
		public static final int corona_asset_widget_theme_android_holo_dark_2x=2130903044;
		public static final int corona_asset_widget_theme_android_holo_dark_4x=2130903045;
		public static final int corona_asset_widget_theme_android_holo_light=2130903046;
		public static final int corona_asset_widget_theme_android_holo_light_2x=2130903047;
		public static final int corona_asset_widget_theme_android_holo_light_4x=2130903048;
		public static final int corona_asset_widget_theme_ios=2130903049;
		public static final int corona_asset_widget_theme_ios7=2130903050;
		public static final int corona_asset_widget_theme_ios7_2x=2130903051;
		public static final int corona_asset_widget_theme_ios7_4x=2130903052;
		public static final int corona_asset_widget_theme_ios_2x=2130903053;
		public static final int corona_asset_widget_theme_onoff_mask=2130903054;
		public static final int corona_asset_widget_theme_onoff_mask_android_holo=2130903055;
		public static final int corona_asset_widget_theme_pickerwheel_mask=2130903056;
		public static final int corona_map_view=2130903057;
	}

	/**
	 * Contains attribute ID's.
	 */
	public static final class attr{
	}
}
