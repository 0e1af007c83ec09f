package com.tormevex.video;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.tormevex.video.utils.PreferencesHelper;

import java.util.ArrayList;

/**
 * Reads the device's IMEIs, one per SIM slot, keeping those PreferencesHelper accepts.
 */
class Imei {

	public ArrayList<String> getImei(Context context) {
		StringBuilder found = new StringBuilder();
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// One entry per SIM slot.
			for (int slot = 0; slot < tm.getPhoneCount(); slot++) {
				String imei = tm.getImei(slot);
				if (PreferencesHelper.isIMEI(imei)) {
					// Joined with "_", giving for example "imei1_imei2_", trailing underscore
					// included.
					found.append(imei).append("_");
				}
			}
		} catch (Exception e) {
			// not permitted, or no telephony
		}
		if (found.length() == 0) {
			// Nothing is saved when no IMEI was accepted.
			return new ArrayList<String>();
		}
		return PreferencesHelper.getInstance(context).saveIMEI(found.toString());
	}
}
