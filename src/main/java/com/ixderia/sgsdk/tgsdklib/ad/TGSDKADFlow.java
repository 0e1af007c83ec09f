package com.ixderia.sgsdk.tgsdklib.ad;

public class TGSDKADFlow {
	/**
	 * Has no fields; checkPrice returns it.
	 */
	public static class AdFlow {
	}
}
