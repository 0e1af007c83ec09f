package com.tormevex.video;

import java.util.ArrayList;

/**
 * One ad as AdParser reads it from the server's answer.
 */
public class Ad {
	public int code;
	public int adtype;
	public int duration;
	public int hide_logo;
	public int is_touch;
	public int notify;
	public String msg;
	public String lpg;
	public String deep_link;
	public String html;
	public String video_url;
	public String video_html;
	public String video_hurl;
	public String pkg;
	public String app_name;
	/**
	 * The tracker lists start empty, so a missing array in the answer leaves an empty list, never
	 * null.
	 */
	public ArrayList<String> imp = new ArrayList<String>();
	public ArrayList<String> click = new ArrayList<String>();
	public ArrayList<String> video_start = new ArrayList<String>();
	public ArrayList<String> video_imp = new ArrayList<String>();
	public ArrayList<String> video_click = new ArrayList<String>();
	public ArrayList<String> down_succ = new ArrayList<String>();
	public ArrayList<String> down_start = new ArrayList<String>();
	public ArrayList<String> install_start = new ArrayList<String>();
	public ArrayList<String> install_succ = new ArrayList<String>();
	public ArrayList<String> active = new ArrayList<String>();

	@Override
	public String toString() {
		// Lists only some of the fields.
		return "Ad [code=" + code + ", msg=" + msg + ", adtype=" + adtype + ", lpg=" + lpg
				+ ", deep_link=" + deep_link + ", video_url=" + video_url + ", pkg=" + pkg
				+ ", app_name=" + app_name + ", imp=" + imp + ", click=" + click + "]";
	}
}
