package com.tormevex.video;

/**
 * The JSON keys of ad requests and answers; they also name the Intent extras of VideoAdActivity.
 */
public final class ParserTags {
	/** Stands for an IMEI that cannot be read. */
	public static final String defaultString = "000000000000000";

	/**
	 * Each value is both a JSON key and an Intent extra name, so renaming one changes both.
	 */
	public static final String magic_key = "magic_key";
	public static final String ad_type = "ad_type";
	public static final String ad = "ad";
	public static final String app = "app";
	public static final String device = "device";
	public static final String pv = "pv";
	/**
	 * Keys of the answer, per ad.
	 */
	public static final String code = "code";
	public static final String msg = "msg";
	public static final String adext = "adext";
	public static final String lpg = "lpg";
	public static final String deep_link = "deep_link";
	/**
	 * Tracker URL lists; Ad keeps one list per key.
	 */
	public static final String imp = "imp";
	public static final String click = "click";
	public static final String html = "html";
	public static final String adtype = "adtype";
	public static final String video = "video";
	public static final String video_url = "video_url";
	public static final String duration = "duration";
	public static final String video_hurl = "video_hurl";
	public static final String video_start = "video_start";
	public static final String video_imp = "video_imp";
	public static final String video_click = "video_click";
	public static final String hide_logo = "hide_logo";
	public static final String is_touch = "is_touch";
	public static final String notify = "notify";
	/**
	 * The downloaded app and its download and install trackers.
	 */
	public static final String pkg = "pkg";
	public static final String app_name = "app_name";
	public static final String down_succ = "down_succ";
	public static final String down_start = "down_start";
	public static final String install_start = "install_start";
	public static final String install_succ = "install_succ";
	public static final String active = "active";
	/**
	 * Device fields sent under "device".
	 */
	public static final String imei = "imei";
	public static final String imei2 = "imei2";
	public static final String imsi = "imsi";
	public static final String simsn = "simsn";
	public static final String mac = "mac";
	public static final String cid = "cid";
	public static final String lac = "lac";
	public static final String model = "model";
	public static final String brand = "brand";
	public static final String net_op = "net_op";
	public static final String net_type = "net_type";
	public static final String device_sn = "device_sn";
	public static final String android_id = "android_id";
	public static final String ua = "ua";
	public static final String bssid = "bssid";
	public static final String ssid = "ssid";
	public static final String os = "os";
	public static final String os_vc = "os_vc";
	public static final String os_vn = "os_vn";
	public static final String serial = "serial";
	public static final String device_width = "device_width";
	public static final String device_height = "device_height";
	public static final String dpi = "dpi";
	public static final String orientation = "orientation";
}
