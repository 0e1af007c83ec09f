package com.tormevex.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	@Test
	public void aGsmPhoneReportsItsCell() throws Exception {
		Host.activity();
		Application app = RuntimeEnvironment.getApplication();
		// The cell location is only read with this permission.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		GsmCellLocation cell = new GsmCellLocation();
		// LAC 4321 and CID 1234, which come back as the lac and cid strings below.
		cell.setLacAndCid(4321, 1234);
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(telephony).setCellLocation(cell);
		Device.initDeviceInfo(app);
		assertEquals("1234", Device.device.getString(ParserTags.cid));
		assertEquals("4321", Device.device.getString(ParserTags.lac));
	}
}
