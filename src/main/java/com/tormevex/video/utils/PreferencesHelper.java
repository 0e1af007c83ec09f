/*
 * Stores and reads an ad SDK's small settings in one private SharedPreferences file: a device
 * serial, a latitude and longitude, int stamps from Device.getToday(), display counters and
 * "_"-joined IMEI lists. Callers first get the single instance through getInstance, which keeps
 * the application context in a static field. Every getter and setter then opens that same file,
 * and every setter writes synchronously with commit.
 */
package com.tormevex.video.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.tormevex.video.Device;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class PreferencesHelper {

	public static final String DEVICE_SN = "device_sn";

	public static final String LAT = "lat";
	public static final String LON = "lon";

	public static final String I_LASTTIME = "i_lasttime";
	public static final String B_LASTTIME = "b_lasttime";

	private static final String NAME = "TormeVexAd";
	private static PreferencesHelper instance;
	/**
	 * Static although the constructor sets it, so it outlives any one caller; it holds the
	 * application context, so no activity is retained.
	 */
	private static Context context;

	/**
	 * Returns null when no instance exists yet and context is null; once the instance exists,
	 * later context arguments are ignored.
	 */
	public static synchronized PreferencesHelper getInstance(Context context) {
		if (instance == null && context != null) {
			instance = new PreferencesHelper(context);
		}
		return instance;
	}

	public static boolean isIMEI(String imei) {

		// Together with the length test, this accepts only 13 to 18 hex digits of either case; for
		// example the 14-digit "86012345678901" passes, while a 12-digit value fails the pattern.
		Pattern pattern = Pattern.compile("^[0-9A-Fa-f]{13,18}+$");

		// A run of nine equal digits anywhere rejects the value, so "860000000001234" is refused
		// although it matches the pattern.
		if (imei == null || imei.length() < 12 || imei.length() > 18 || !pattern.matcher(imei).matches()
				|| imei.indexOf("000000000") != -1 
				|| imei.indexOf("111111111") != -1
				|| imei.indexOf("222222222") != -1
				|| imei.indexOf("333333333") != -1
				|| imei.indexOf("444444444") != -1
				|| imei.indexOf("555555555") != -1
				|| imei.indexOf("666666666") != -1
				|| imei.indexOf("777777777") != -1
				|| imei.indexOf("888888888") != -1
				|| imei.indexOf("999999999") != -1)
			return false;
		return true;
	}

	private PreferencesHelper(Context context) {
		this.context = context.getApplicationContext();
	}

	public int getBLastTime() {
		SharedPreferences preferences = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		int lasttime = preferences.getInt(B_LASTTIME, 0);

		return lasttime;
	}

	/**
	 * configkey shares the file with the fixed keys; if it names a key that holds another type,
	 * such as LAT, getInt throws ClassCastException.
	 */
	public int getConfigTime(String configkey) {
		SharedPreferences preferences = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		int lasttime = preferences.getInt(configkey, 0);

		return lasttime;
	}

	public String getDevice_SN() {
		SharedPreferences preferences = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		// Null until saveDevice_SN has stored a value.
		String device_sn = preferences.getString(DEVICE_SN, null);

		return device_sn;
	}

	public int getILastTime() {
		SharedPreferences preferences = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		int lasttime = preferences.getInt(I_LASTTIME, 0);

		return lasttime;
	}

	public float getLat() {
		SharedPreferences preferences = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);

		return preferences.getFloat(LAT, 0);
	}

	public float getLon() {
		SharedPreferences preferences = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);

		return preferences.getFloat(LON, 0);
	}

	public void saveBLastTime() {
		SharedPreferences preferences = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		// Stores whatever int Device.getToday() yields, so getBLastTime returns the value from the
		// last call.
		int lasttime = Device.getToday();
		Editor editor = preferences.edit();
		editor.putInt(B_LASTTIME, lasttime);
		// commit writes before returning, but its boolean result is not checked, so a failed write
		// goes unnoticed.
		editor.commit();
	}

	public void saveConfigTime(String configkey) {
		SharedPreferences preferences = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		int lasttime = Device.getToday();
		Editor editor = preferences.edit();
		editor.putInt(configkey, lasttime);
		editor.commit();
	}

	public void saveDevice_SN(String devicesn) {
		SharedPreferences preferences = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(DEVICE_SN, devicesn);
		editor.commit();
	}

	public void saveILastTime() {
		SharedPreferences preferences = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		int lasttime = Device.getToday();
		Editor editor = preferences.edit();
		editor.putInt(I_LASTTIME, lasttime);
		editor.commit();
	}

	/**
	 * Merges the IMEIs stored under the upper-cased value with those contained
	 * in the value itself, stores them joined by "_" and returns them.
	 */
	public ArrayList<String> saveIMEI(String value) {

		// A null value throws NullPointerException here; upper-casing makes the key, and the hex
		// letters of every IMEI in it, case-insensitive.
		String key = value.toUpperCase();
		SharedPreferences preferences = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		// The set drops duplicates between stored and new tokens, and its iteration order decides
		// the saved and returned order.
		Set<String> imeiSet = new HashSet();
		String imeiStr = preferences.getString(key, "");
		StringTokenizer st = new StringTokenizer(imeiStr, "_");
		while (st.hasMoreTokens()) {
			String imeiItem = st.nextToken();
			if (isIMEI(imeiItem))
				imeiSet.add(imeiItem);
		}

		// The key itself is split the same way, so tokens that fail isIMEI, such as "ABC" in
		// "ABC_86012345678901", only form part of the key.
		st = new StringTokenizer(key, "_");
		while (st.hasMoreTokens()) {
			String imeiItem = st.nextToken();
			if (isIMEI(imeiItem))
				imeiSet.add(imeiItem);
		}

		ArrayList<String> arr = new ArrayList<String>();
		String saveStr = "";
		for (String imeiItem : imeiSet) {
			arr.add(imeiItem);
			// Every item gets a trailing "_", for example "86012345678901_"; with no valid tokens
			// the key is overwritten with an empty string and an empty list is returned.
			saveStr += imeiItem + "_";
		}

		Editor editor = preferences.edit();
		editor.putString(key, saveStr);
		editor.commit();

		return arr;
	}

	public void saveLat(float lat) {
		SharedPreferences preferences = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putFloat(LAT, lat);
		editor.commit();
	}

	public void saveLon(float lon) {
		SharedPreferences preferences = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putFloat(LON, lon);
		editor.commit();
	}

	public final static String BANNER_TIMES = "banner_times";
	public final static String FULLSCREEN_TIMES = "fullscreen_times";
	public final static String INTER_TIMES = "inter_times";
	public final static String IMEI = "IMEI";

	public final static String VIDEO_TIMES = "video_times";

	public void saveInterTimes(int times) {
		SharedPreferences preferences = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt(INTER_TIMES, times);
		editor.commit();
	}

	public void saveBannerTimes(int times) {
		SharedPreferences preferences = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt(BANNER_TIMES, times);
		editor.commit();
	}

	public int getBannerTimes() {
		SharedPreferences preferences = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		return preferences.getInt(BANNER_TIMES, 0);
	}

	public int getInterTimes() {
		SharedPreferences preferences = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		return preferences.getInt(INTER_TIMES, 0);
	}

}
