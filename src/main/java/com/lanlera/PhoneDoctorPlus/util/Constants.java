/*
 * Holds app-wide settings as static fields only: build flags, service identifiers, timings,
 * colours, font sizes, padding values, tip selectors and battery estimate factors, followed by
 * mutable fields that other code assigns at runtime and reads as shared state. There are no
 * methods, so other classes read these fields directly by class name. The final primitive and
 * String values are copied into the classes that read them, so changing one means rebuilding those
 * readers too. The non-final fields start out null, false, an empty string or -1 until something
 * assigns them.
 */
package com.lanlera.PhoneDoctorPlus.util;

import com.lanlera.PhoneDoctorPlus.entity.AudioStandard;
import com.lanlera.PhoneDoctorPlus.entity.ChargeStandard;
import com.lanlera.PhoneDoctorPlus.entity.ExamReportConfig;
import com.lanlera.PhoneDoctorPlus.entity.ExtraConfig;
import com.lanlera.PhoneDoctorPlus.entity.ValidationConfig;

/**
 * Declares only static members and no constructor logic, so nothing here depends on an instance.
 */
public class Constants {
    /**
     * 24*60*60*1000 is evaluated in int arithmetic as 86,400,000 and only then widened to long;
     * that fits under the int limit of 2,147,483,647, but one more factor such as *30
     * (2,592,000,000) would overflow before widening unless an operand were made long.
     */
    public static final long NOTIFY_FREQUENCY = 24 * 60* 60* 1000;
	public static final String __FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	public static final String __GOOGLE_ANALYTICS_TRACK_ID = "YOUR_GOOGLE_ANALYTICS_TRACK_ID";
    public static final String __GOOGLE_ANALYTICS_TRACK_ID_GMOBI = "YOUR_GOOGLE_ANALYTICS_TRACK_ID_GMOBI";


    /**
     * These six flags are compile-time constant booleans, so branches guarded by them are fixed
     * when the app is built; flipping one only takes effect once every class that reads it is
     * rebuilt.
     */
    public static final boolean __IS_GMOBI_VERSION = false;
    public static final boolean __IS_TWM_PROJECT = false;
    public static final boolean __IS_IAP_REQUIRED = false;
    public static final boolean __IS_CHINA_VERSION = false;
    public static final boolean __IS_DEBUG = false;
    public static final boolean __IS_DEBUG_SQL = false;

    public static final String __GOOGLE_PLAY_IAP_KEY = "=IUQRFERJd3LyAlc1JXc1Alb4FFemBVSRhkYX5UNZtETjZVdZFHRyVGbCl3YE5EStNXTKNlTFR0drA1aZh0NrRjV2EmStZ2c4YVewUFSVRncNlUOzIXTxlDWx8WQPRUU5gldthkQHF1YHZzQPF2RwNFSnh3VshGUD1EOBpVMMpERWNla4JTbWdHVCVnRXFGawNXS5RXbZV2QzQWZ0J3ZJNUO1RUOn50Mhl1YrM0LyBVQsNXYEJXbVlUQ2QFbRNmQIZWRF52YoZHcvVlQ6JGVDZnQyUXQ5g0bLhkZ4pmWBVlSTlncuV1SThFTLhzSrkkTGR1L2BHerVzTzpVN51WdEJHNwdHWEdDORpHZNFXWYFkdwkXU3EEeKVjS5gVOyYFbKV1ZL9iT0ZEVFhTNIpHRjRmcEtEUW1mURBTMZFkUzRkQWN1TOlXUBh0YiVWbiRzaa92R1g2bQRmSwJWMvFURRF0QLd2QClUSNFEORF0QPFUQGVUUBJEM3lzRptGaxt2ZC5UQqlkQJlUT";
    public static final String __GOOGLE_PLAY_IAP_SKU = "com.lanlera.phonedoctorplus.iap";
	
	//Official E-mail Address
	public static final String __OFFICIAL_MAIL = "service@mail.example";
    public static final String __CRASH_MAIL = "crash@mail.example";
	
	//Database Name
	public static final String __DB_NAME = "phonedoctor.db";
	
	//Application Package Names
	public static final String __PACKAGE_NAME = "com.lanlera.PhoneDoctorPlus2";
	
	//Max Number of Group
	public static final int __MAX_GROUP_NUM = 5;
	
	//Multi-Thread Restart Reason
	public static final int __RESTART_REASON_NORMAL = 0;
	/**
	 * Restart reasons are the distinct values 0 to 3, so any new reason needs a value not already
	 * taken; compare against these names rather than bare numbers.
	 */
	public static final int __RESTART_REASON_CRASH = 1;
	public static final int __RESTART_REASON_IAP = 2;
    public static final int __RESTART_REASON_TWM = 3;
	
	//Multi-Thread Display Time
	public static final int __LANDING_DISPLAY_TIME_NORMAL = 1000;
	/**
	 * The crash landing time (300) is the shortest, the IAP one (500) is in between, and the
	 * normal one (1000) is the longest.
	 */
	public static final int __LANDING_DISPLAY_TIME_CRASH = 300;
	public static final int __LANDING_DISPLAY_TIME_IAP = 500;
	
	//Service Configuration
	public static final int __SERVICE_NETUSAGE_REFRESH_TIME = 60*1000;
	/**
	 * The background period (600,000) is ten times the foreground one (60,000), and the sleep
	 * period (1,200,000) is twice the background one; all three are well inside int range.
	 */
	public static final int __SERVICE_NETUSAGE_REFRESH_TIME_BG = 10*60*1000;
    public static final int __SERVICE_NETUSAGE_REFRESH_TIME_SLEEP = 20*60*1000;
	/**
	 * 5*60*1000 evaluates to 300,000, a fifth of the sleep refresh period above.
	 */
	public static final int __SERVICE_OVERHEAT_DETECTION_TIME = 5*60*1000;
	
	//OneTouch List Initial Order
	public static final int[] ONE_TOUCH_SORT = {5,12,14,11,17,4,31,36,37,18,22,20,24,34,32,33,13,72,48,3,6,19,0,9,7,
		8,10,27,29,30,15,16,1,2,38,52,45,49,71,549,502,519,89,55,56,59,60,507,508,510,522,520};
	
	/**
	 * Colour ints are packed ARGB: 0xFF446D8C has alpha 0xFF (fully opaque), then red 0x44, green
	 * 0x6D and blue 0x8C; the same value repeats as the text colour of most views below, so a
	 * restyle must change each copy.
	 */
	public static final int __TESTVIEW_TABLE_FONT_COLOR = 0xFF446D8C;
	/**
	 * Font sizes are floats while paddings and margins are ints, so values for each kind must keep
	 * that type.
	 */
	public static final float __TESTVIEW_TABLE_FONT_SIZE = 11;
	public static final int __TESTVIEW_TABLE_TEXT_SIDE_PADDING = 20;
	public static final int __TESTVIEW_TABLE_TEXT_UP_PADDING = 25;
	public static final int __TESTVIEW_TABLE_ITEM_TEXT_SIDE_PADDING = 120;
	
	public static final int __TESTVIEW_HIGHLIGHT_ANIMATION_TIME = 500;
	public static final int __TESTVIEW_PROGRESS_ANIMATION_TIME = 300;
	public static final int __TESTVIEW_NEXTBTN_ANIMATION_TIME = 500;
	
	public static final int __TESTVIEW_WARNMSG_FONTCOLOR = 0xFF446D8C;
	public static final float __TESTVIEW_WARNMSG_FONTSIZE = 14;
	
	public static final int __TESTVIEW_PROGRESS_FONTCOLOR = 0xFF446D8C;
	public static final float __TESTVIEW_PROGRESS_FONTSIZE = 14;
	
	public static final int __RESULTVIEW_FONTCOLOR = 0xFF446D8C;
	public static final float __RESULTVIEW_FONTSIZE = 12;
	public static final int __RESULTVIEW_TEXT_SIDE_MARGIN = 60;
	public static final int __RESULTVIEW_TEXT_UP_MARGIN = 40;
	
	/**
	 * Reuses the text colour's RGB with alpha 0x4B, 75 of 255, so the group background is a tint
	 * about 29 percent opaque.
	 */
	public static final int __CHECKUP_GROUP_COLOR = 0x4B446D8C;
	public static final int __CHECKUP_GROUP_FONTCOLOR = 0xFFFFFFFF;
	public static final float __CHECKUP_BTN_FONTSIZE = 10;
	public static final int __CHECKUP_BTN_MARGIN = 6;
	
	public static final int __CHECKUP_BTN_FONTCOLOR = 0xFF446D8C;
	
	//AppFragment General
	public static final int __APPFRAGMENT_APP_TITLE_FONTCOLOR = 0xFF446D8C;
	public static final float __APPFRAGMENT_APP_TITLE_FONTSIZE = 12;
	
	public static final int __APPFRAGMENT_APP_INFO_FONTCOLOR = 0xFF446D8C;
	public static final float __APPFRAGMENT_APP_INFO_FONTSIZE = 9;
	public static final float __APPFRAGMENT_APP_USAGE_FONTSIZE = 8;
	
	//BatteryFragment General
	public static final int __BATTERY_TIP_FONTCOLOR = 0xFF446D8C;
	public static final float __BATTERY_TIP_FONTSIZE = 9;
	
	public static final int __BATTERY_SAVING_FONTCOLOR = 0xFF446D8C;
	public static final float __BATTERY_SAVING_FONTSIZE = 10;
	
	public static final int __BATTERY_CHARGE_FONTCOLOR = 0xFF446D8C;
	public static final float __BATTERY_CHARGE_FONTSIZE = 10;
	
	public static final float __BATTERY_POWER_CHARGE_DEFAULT = 150.0f;
	public static final float __BATTERY_POWER_CONSUMPTION_DEFAULT = 400.0f;
	
	/**
	 * The values shown here are -1, 0 and 2, with -1 meaning no tip; since 1 is skipped, compare
	 * against these names instead of assuming consecutive numbers.
	 */
	public static final int __BATTERY_TIPS_SHOW_NONE = -1;
	public static final int __BATTERY_TIPS_SHOW_BATTERY = 0;
	public static final int __BATTERY_TIPS_SHOW_CHARGE = 2;
	
	/**
	 * All four are fractions between 0 and 1, and together they add up to 0.43.
	 */
	public static final float __BATTERY_POWER_SAVING_3G = 0.21f;
	public static final float __BATTERY_POWER_SAVING_WIFI = 0.13f;
	public static final float __BATTERY_POWER_SAVING_GPS = 0.06f;
	public static final float __BATTERY_POWER_SAVING_BT = 0.03f;
	
	/**
	 * One float factor per activity: standby's 2.254 is the only value above 1, and the other
	 * thirteen fall between 0.126 (GPS) and 0.602 (music).
	 */
	public static final float __BATTERY_POWER_ESTTIME_STANDBY = 2.254f;
	public static final float __BATTERY_POWER_ESTTIME_CALL = 0.335f;
	public static final float __BATTERY_POWER_ESTTIME_MUSIC = 0.602f;
	public static final float __BATTERY_POWER_ESTTIME_VIDEO = 0.310f;
	public static final float __BATTERY_POWER_ESTTIME_YOUTUBE = 0.243f;
	public static final float __BATTERY_POWER_ESTTIME_2DGAME = 0.204f;
	public static final float __BATTERY_POWER_ESTTIME_3DGAME = 0.159f;
	public static final float __BATTERY_POWER_ESTTIME_GPS = 0.126f;
	public static final float __BATTERY_POWER_ESTTIME_CAM = 0.178f;
	public static final float __BATTERY_POWER_ESTTIME_VIDEOREC = 0.165f;
	public static final float __BATTERY_POWER_ESTTIME_REC = 0.414f;
	public static final float __BATTERY_POWER_ESTTIME_WIFI = 0.309f;
	public static final float __BATTERY_POWER_ESTTIME_MOBILE = 0.236f;
	public static final float __BATTERY_POWER_ESTTIME_BT = 0.495f;
	
	public static final int __BATTERY_ANIMATION_TIME = 1000;
	
	public static final int __BATTERY_TITLE_FONTCOLOR = 0xFF446D8C;
	public static final float __BATTERY_TITLE_FONTSIZE = 10;
	public static final int __BATTERY_TITLE_PADDING = 10;
	
	public static final float __BATTERY_OVERHEAT_NOTIFY = 12;
	
	public static final int __BATTERY_BLK_ICON_PADDING = 10;
	
	//OverviewFragment General
	public static final int __OVERVIEW_TITLE_FONTCOLOR = 0xFF446D8C;
	public static final float __OVERVIEW_TITLE_FONTSIZE = 10;
	public static final int __OVERVIEW_TITLE_PADDING = 10;
	public static final int __OVERVIEW_TITLE_HW_PADDING = 20;
	
	/**
	 * 0x77000000 is black at alpha 0x77, 119 of 255 or about 47 percent, which gives
	 * half-transparent dark text.
	 */
	public static final int __OVERVIEW_HWGROUP_FONTCOLOR = 0x77000000;
	public static final float __OVERVIEW_HWGROUP_FONTSIZE = 10;
	
	public static final float __OVERVIEW_BATTERY_VALUE_FONTSIZE = 32;
	public static final float __OVERVIEW_NET_VALUE_FONTSIZE = 8;
	public static final float __OVERVIEW_HDD_VALUE_FONTSIZE = 32;
	public static final float __OVERVIEW_MEM_VALUE_FONTSIZE = 20;
	public static final float __OVERVIEW_CPU_VALUE_FONTSIZE = 20;
	
	public static final int __OVERVIEW_BLK_ANIMATION_TIME = 300;
	public static final int __OVERVIEW_BAR_ANIMATION_TIME = 1000;
	
	public static final int __OVERVIEW_BLK_ICON_PADDING = 10;
	
	/**
	 * 10*1000 evaluates to 10,000, one sixth of the foreground net usage refresh value.
	 */
	public static final int __OVERVIEW_REFRESH_TIME = 10*1000;
	
	/**
	 * A grey of 0x99 on each colour channel, carrying the same 0x99 alpha (153 of 255), so it is
	 * about 60 percent opaque.
	 */
	public static final int __OVERVIEW_BAR_BG_COLOR = 0x99999999;
	
	/**
	 * Two separate CPU limits, 80 and 60; whichever one a check uses is decided by the code that
	 * reads it.
	 */
	public static final int __OVERVIEW_CPU_ALERT_OOS = 80;
	public static final int __OVERVIEW_CPU_ALERT_OOC = 60;
	
	/**
	 * Unlike the battery tip selectors, these run without gaps from -1 to 4, with -1 meaning no
	 * tip.
	 */
	public static final int __OVERVIEW_TIPS_SHOW_NONE = -1;
	public static final int __OVERVIEW_TIPS_SHOW_HW = 0;
	public static final int __OVERVIEW_TIPS_SHOW_BATTERY = 1;
	public static final int __OVERVIEW_TIPS_SHOW_HDDSD = 2;
	public static final int __OVERVIEW_TIPS_SHOW_CPUMEM = 3;
	public static final int __OVERVIEW_TIPS_SHOW_NET = 4;
	
	//GlobalVariables General
	public static final float OVERHEAT_THRESHOLD = 60;
	
	//Shared Preference-Standard
	public static final String SHARED_PREF_NAME_STANDARD = "SHARED_PREF_NAME_STANDARD";
	/**
	 * Each value is the same text as its field name; the value is what names the stored data, so
	 * changing it leaves anything saved under the old value unreachable.
	 */
	public static final String SHARED_PREF_NAME_RAWDATA = "SHARED_PREF_NAME_RAWDATA";
    public static final String SHARED_PREF_NAME_AUDIO_STANDARD = "SHARED_PREF_NAME_AUDIO_STANDARD";

	//About
    public static final String __ABOUT_OFFICIAL_WEBSITE_URL = "https://www.company.example/";
    public static final String __ABOUT_WAVE_URL = "http://www.tablet.example/";
    public static final String __ABOUT_APP_URL = "https://play.google.com/store/apps/details?id=com.iDeaMobile.phonedoctor";
    /**
     * Each prefix holds a package name, and the URL on the next line is a store details link for
     * that same package id, so the two must be edited together.
     */
    public static final String __ABOUT_FACEBOOK_APP_PREFIX = "com.facebook.katana";
    public static final String __ABOUT_FACEBOOK_APP_URL = "https://play.google.com/store/apps/details?id=com.facebook.katana";
    public static final String __ABOUT_TWITTER_APP_PREFIX = "com.twitter.android";
    public static final String __ABOUT_TWITTER_APP_URL = "https://play.google.com/store/apps/details?id=com.twitter.android";
    public static final String __ABOUT_SINAWEIBO_APP_PREFIX = "com.sina.weibo";
    public static final String __ABOUT_SINAWEIBO_APP_URL = "https://play.google.com/store/apps/details?id=com.sina.weibo";

	public static final String __BLUEWAVE_PACKAGE_NAME = "com.bluewave.waveapp";

    public static final int __ABOUT_FONTCOLOR = 0xFF446D8C;
    public static final float __ABOUT_FONTSIZE = 12;

    public static final int __ABOUT_BTN_MARGIN = 10;

    /**
     * These configuration holders are not final and start out null until other code assigns them;
     * readers must allow for null, and one assignment replaces the value for every other reader in
     * the process.
     */
    public static ExtraConfig insuranceConfig;
    public static ExtraConfig activityConfig;
    public static String activityTreeNextUrl;
    public static ExtraConfig repairConfig;
    public static ValidationConfig validationConfig;
    public static ChargeStandard chargeStandard;
    public static ExamReportConfig examReportConfig;
    public static AudioStandard audioStandard;

    /**
     * Both flags start false and change only when some other code assigns them.
     */
    public static boolean isShowLogin = false;
    public static boolean is_member = false;

    public static boolean web_loading_on = false;

    public static boolean showLog = false;

    /**
     * Starts as an empty string rather than null, so string calls on it work until something
     * assigns null.
     */
    public static String examConfig = "";

    /**
     * Starts at -1 until other code assigns a value.
     */
    public static int tmpPager = -1;

    /**
     * Unlike the final KEY_ constants below, these four can be reassigned at runtime and are read
     * from the field each time instead of being copied into callers.
     */
    public static String KEY_CPU_MODEL = "KEY_CPU_MODEL";
    public static String KEY_CPU_ARCH = "KEY_CPU_ARCH";
    public static String KEY_CPU_CORE = "KEY_CPU_CORE";
    public static String KEY_CPU_FREQ = "KEY_CPU_FREQ";

    /**
     * Each key's value is the same text as its field name; stored entries are found by that value,
     * so keep it stable.
     */
    public static final String KEY_IS_AGREE_PRIVACY = "KEY_IS_AGREE_PRIVACY";
    public static final String KEY_AUDIO_STANDARD = "KEY_AUDIO_STANDARD";
    public static final String KEY_CHARGE_STANDARD = "KEY_CHARGE_STANDARD";
    public static final String KEY_REPAIR_CONFIG = "KEY_REPAIR_CONFIG";
    public static final String KEY_MARKET_NAME = "KEY_MARKET_NAME";
    /**
     * Starts false, like the other runtime flags above.
     */
    public static boolean hasPromptFrequencyInfo = false;
}
