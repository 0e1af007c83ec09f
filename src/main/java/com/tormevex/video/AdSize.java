/*
 * Maps nine numeric size codes to pixel width and height, and picks banner, interstitial and
 * splash codes from Device.device_width. Each getFix method starts from a narrow candidate and
 * moves to a wider one only when that one still fits the screen width and leaves less unused
 * width; height never enters the choice.
 */
package com.tormevex.video;

/**
 * can support nine different size , 320X50 (default)
 */
public final class AdSize {
	static final int Size_NA = -1;
	public static final int Size_320X50 = 1;
	public static final int Size_480X75 = 2;
	public static final int Size_640X100 = 3;
	public static final int Size_728X90 = 4;
	public static final int Size_960X150 = 5;
	public static final int Size_300X300 = 6;
	public static final int Size_600X600 = 7;
	public static final int Size_960X640 = 8;
	public static final int Size_1024X768 = 9;
	
	/**
	 * get width
	 */
	public static final int getAdWidth(int size) {
		// Codes outside the switch, Size_NA among them, fall through and give 0; getAdHeight
		// behaves the same way.
		int width = 0;
		switch (size) {
		case Size_320X50:
			width = 320;
			break;
		case Size_480X75:
			width = 480;
			break;
		case Size_640X100:
			width = 640;
			break;
		case Size_728X90:
			width = 728;
			break;
		case Size_960X150:
			width = 960;
			break;
		case Size_300X300:
			width = 300;
			break;
		case Size_600X600:
			width = 600;
			break;
		case Size_960X640 :
			width = 960;
			break;
		case Size_1024X768:
			width = 1024;
			break;
		}
		
		return width;
	}
	
	/**
	 * get height
	 */
	public static final int getAdHeight(int size) {
		int height = 0;
		switch (size) {
		case Size_320X50:
			height = 50;
			break;
		case Size_480X75:
			height = 75;
			break;
		case Size_640X100:
			height = 100;
			break;
		case Size_728X90:
			height = 90;
			break;
		case Size_960X150:
			height = 150;
			break;
		case Size_300X300:
			height = 300;
			break;
		case Size_600X600:
			height = 600;
			break;
		case Size_960X640 :
			height = 640;
			break;
		case Size_1024X768:
			height = 768;
			break;
		}		
		return height;
	}
	
	/**
	 * get a suitable Ad Banner size ,depend on screen size.
	 */
	public static int getFixAdBanner() {
		// Example with width 700: 320 leaves 380, 480 leaves 220 and wins, 640 leaves 60 and wins,
		// and 728 and 960 go negative and are rejected, giving Size_640X100. A screen under 320
		// keeps Size_320X50 because every later difference is negative.
		int ret = AdSize.Size_320X50;
		int width = Device.device_width;
		
		int width_diff_old = width - AdSize.getAdWidth(ret);		
		int width_diff_new = width - AdSize.getAdWidth(AdSize.Size_480X75);
		
		if (width_diff_new >= 0 && width_diff_old > width_diff_new) {
			ret = AdSize.Size_480X75;
			width_diff_old = width_diff_new;
		} 
		
		width_diff_new = width - AdSize.getAdWidth(AdSize.Size_640X100);
		if (width_diff_new >= 0 && width_diff_old > width_diff_new) {
			ret = AdSize.Size_640X100;
			width_diff_old = width_diff_new;
		} 
		
		width_diff_new = width - AdSize.getAdWidth(AdSize.Size_728X90);
		if (width_diff_new >= 0 && width_diff_old > width_diff_new) {
			ret = AdSize.Size_728X90;
			width_diff_old = width_diff_new;
		}

		width_diff_new = width - AdSize.getAdWidth(AdSize.Size_960X150);
		// width_diff_old is not updated here since no comparison follows.
		if (width_diff_new >= 0 && width_diff_old > width_diff_new) {
			ret = AdSize.Size_960X150;
		}
			
		return ret;
	}
	
	/**
	 * get a suitable  Ad Interstitial size according to screen size.
	 */
	public static int getFixInterstitial() {
		// Example with width 700: 600X600 leaves 100, which is at least 0 and under 400, so it
		// wins. Any width under 600 keeps Size_300X300.
		int ret = AdSize.Size_300X300;
		int width = Device.device_width;
		int width_diff_new = width - AdSize.getAdWidth(AdSize.Size_600X600);
		int width_diff_old = width - AdSize.getAdWidth(ret);
		if (width_diff_new >= 0 && width_diff_old > width_diff_new) {
			ret = AdSize.Size_600X600;
		}
		return ret;
	}
	
	/**
	 * get a suitable Ad Splash size according to screen size.
	 */
	public static int getFixSplash() {
		// Stays 960X640 unless the screen is at least 1024 wide.
		int ret = AdSize.Size_960X640;
		int width = Device.device_width;
		int width_diff_new = width - AdSize.getAdWidth(AdSize.Size_1024X768);
		int width_diff_old = width - AdSize.getAdWidth(ret);
		if (width_diff_new >= 0 && width_diff_old > width_diff_new) {
			ret = AdSize.Size_1024X768;
		}
		return ret;
	}
}
