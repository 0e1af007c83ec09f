/*
 * Fetches config JSON for a key at most once a day and reads single fields from the cached copy.
 * initConfigModule compares the saved config day with Device.getToday and queues a request. The
 * reply is checked as JSON, written to a file named after the key under packageDataDir/TormeVex,
 * and then the day is saved. getConfigureData reads that file back and returns one supported
 * field.
 */
package com.tormevex.video;

import android.content.Context;

import com.tormevex.video.net.HttpUtil;
import com.tormevex.video.net.TaskEntity;
import com.tormevex.video.utils.PreferencesHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigureModule {
	
	public static Object getConfigureData(String file, String key) {
		JSONObject jsonObject = null;
		Object object = null;
		try {
			String bpath = App.packageDataDir + "/" + "TormeVex";
			String spath = bpath + "/" + file;
			File fp = new File(spath);
			// A missing file gives an empty object, so every key lookup throws in the next try and
			// null is returned.
			if (fp.exists()){
				jsonObject = new JSONObject(Device
						.readStringFromFile(fp));
			}else {
				jsonObject = new JSONObject();
			}
			
			if (null == jsonObject) {
				return object;
			}
		} catch (Exception e) {
			return object;
		}
		
		try {
			// Only status, frequency, interval and video_skip are recognised, and other keys
			// return null. status and video_skip come back as Boolean, frequency and interval as
			// Integer.
			if (key.equals("status")) {
			  object = jsonObject.getBoolean("status");
			}else if (key.equals("frequency")){
				object = jsonObject.getInt("frequency");
			}else if (key.equals("interval")){
				object = jsonObject.getInt("interval");
			}else if (key.equals("video_skip")){
				object = jsonObject.getBoolean("video_skip");	
			}
		} catch (Exception e) {
			e.printStackTrace();
			return object;
		}		
		
		return object;
	}
		
	// initialize config module.
	public static void initConfigModule(final Context context, final String mkey) {
		PreferencesHelper sph = PreferencesHelper.getInstance(context);
		
		int timeOld = sph.getConfigTime(mkey);
		int timeNow = Device.getToday();
		// On the same day nothing is fetched; a failed or invalid reply saves no day, so a later
		// call that day tries again.
		if (timeOld != timeNow) {
			
			String hurl = "https://mob.adhost.example/conf?magic_key=" + mkey;
						
			HttpUtil.AddTaskToQueueTail(hurl, 0,
					null, new TrackParser(), new TaskEntity.OnResultListener() {

				@Override
				public void onError(Object obj) {
				}

				@Override
				public void onResult(Object obj) {
					TaskEntity te = (TaskEntity) obj;
					try {
						String tt = (String) te.outObject;
						// throws if the response is not valid JSON
						new JSONObject(tt);
						
						// Reached only after the JSON check, so an unparsable reply never replaces
						// the stored config.
						String bpath = App.packageDataDir + "/" + "TormeVex";
						String spath = bpath + "/" + mkey;
						File file = new File(spath);
						// Creates the TormeVex directory on the first write.
						file.getParentFile().mkdirs();
						
						Device.writeStringToFile(file, tt);
						
						PreferencesHelper.getInstance(context).saveConfigTime(mkey);
						
					} catch (JSONException e) {
						
					}

				}
				
			});
		}
	}	
}
