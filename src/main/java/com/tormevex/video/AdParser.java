/*
 * Turns a server reply into an Ad object. parseInBackgroud reads the top-level code and msg, then
 * the required "ad" object for landing page, deep link, click and impression trackers and type. It
 * reads video fields only when a "video" object is present, and package data and download and
 * install trackers from the optional "adext" object. Any failure inside the try keeps whatever was
 * filled so far, sets code to -1, and still returns the Ad.
 */
package com.tormevex.video;

import com.tormevex.video.utils.SDKLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdParser extends JsonParser<Ad> {

	@Override
	public Object parseInBackgroud(Object obj) {
		// Called outside the try, so a null obj throws here instead of producing an Ad with code
		// -1.
		SDKLog.e("AdParser", obj.toString());
		Ad ad = new Ad();
		try {
			// String.valueOf lets obj be a String or any object whose text is JSON.
			JSONObject jsObject = new JSONObject(String.valueOf(obj));
			ad.code = getIntegerValue(jsObject, ParserTags.code);
			ad.msg = getStringValue(jsObject, ParserTags.msg);

			// getJSONObject throws when "ad" is absent, so such a reply ends in the catch with
			// code -1; msg keeps the value already read.
			JSONObject adObject = jsObject.getJSONObject(ParserTags.ad);
			// adext is optional; without it the ad has no package or download trackers.
			JSONObject adextObject = jsObject.has(ParserTags.adext) ? jsObject.getJSONObject(ParserTags.adext) : new JSONObject();
			
			// ad
			ad.lpg = getStringValue(adObject, ParserTags.lpg);
			ad.deep_link = getStringValue(adObject, ParserTags.deep_link);
			
			// Tracker lists are only appended to, so entries go after anything the Ad's lists
			// already hold.
			if (adObject.has(ParserTags.imp)) {
				JSONArray array = adObject.getJSONArray(ParserTags.imp);
				int count = array.length();
				for (int i = 0; i < count; i++) {
					ad.imp.add(array.getString(i));
				}
			}
			
			if (adObject.has(ParserTags.click)) {
				JSONArray array = adObject.getJSONArray(ParserTags.click);
				int count = array.length();
				for (int i = 0; i < count; i++) {
					ad.click.add(array.getString(i));
				}
			}
			
			// Guarded by has(), so a reply without these keys leaves the Ad's own defaults for
			// html and adtype.
			if (adObject.has(ParserTags.html))
				ad.html = getStringValue(adObject, ParserTags.html);

			if (adObject.has(ParserTags.adtype))
				ad.adtype = getIntegerValue(adObject, ParserTags.adtype);

			// video
			if (jsObject.has(ParserTags.video)) {
				JSONObject videoObject = jsObject
						.getJSONObject(ParserTags.video);
				ad.video_url = getStringValue(videoObject, ParserTags.video_url);
				ad.duration = getIntegerValue(videoObject, ParserTags.duration);
				// The video object's html key fills video_html, kept apart from the ad-level html
				// above.
				ad.video_html = getStringValue(videoObject, ParserTags.html);
				ad.video_hurl = getStringValue(videoObject, ParserTags.video_hurl);

				if (videoObject.has(ParserTags.video_start)) {
					JSONArray array = videoObject
							.getJSONArray(ParserTags.video_start);
					int count = array.length();
					for (int i = 0; i < count; i++) {
						ad.video_start.add(array.getString(i));
					}
				}

				if (videoObject.has(ParserTags.video_imp)) {
					JSONArray array = videoObject.getJSONArray(ParserTags.video_imp);
					int count = array.length();
					for (int i = 0; i < count; i++) {
						ad.video_imp.add(array.getString(i));
					}
				}

				if (videoObject.has(ParserTags.video_click)) {
					JSONArray array = videoObject.getJSONArray(ParserTags.video_click);
					int count = array.length();
					for (int i = 0; i < count; i++) {
						ad.video_click.add(array.getString(i));
					}
				}

				ad.hide_logo = getIntegerValue(videoObject, ParserTags.hide_logo);
				ad.is_touch = getIntegerValue(videoObject, ParserTags.is_touch);
				ad.notify = getIntegerValue(videoObject, ParserTags.notify);
			}

			// adext
			ad.pkg = getStringValue(adextObject, ParserTags.pkg);
			ad.app_name = getStringValue(adextObject, ParserTags.app_name);

			if (adextObject.has(ParserTags.down_succ)) {
				JSONArray array = adextObject.getJSONArray(ParserTags.down_succ);
				int count = array.length();
				for (int i = 0; i < count; i++) {
					ad.down_succ.add(array.getString(i));
				}
			}

			if (adextObject.has(ParserTags.down_start)) {
				JSONArray array = adextObject.getJSONArray(ParserTags.down_start);
				int count = array.length();
				for (int i = 0; i < count; i++) {
					ad.down_start.add(array.getString(i));
				}
			}

			if (adextObject.has(ParserTags.install_start)) {
				JSONArray array = adextObject.getJSONArray(ParserTags.install_start);
				int count = array.length();
				for (int i = 0; i < count; i++) {
					ad.install_start.add(array.getString(i));
				}
			}

			if (adextObject.has(ParserTags.install_succ)) {
				JSONArray array = adextObject.getJSONArray(ParserTags.install_succ);
				int count = array.length();
				for (int i = 0; i < count; i++) {
					ad.install_succ.add(array.getString(i));
				}
			}

			if (adextObject.has(ParserTags.active)) {
				JSONArray array = adextObject.getJSONArray(ParserTags.active);
				int count = array.length();
				for (int i = 0; i < count; i++) {
					ad.active.add(array.getString(i));
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			// A reply that does not parse is no ad, whatever code it gave.
			ad.code = -1;
		}

		SDKLog.e("AdParser", " ad " + ad.toString());
		return ad;
	}
}
