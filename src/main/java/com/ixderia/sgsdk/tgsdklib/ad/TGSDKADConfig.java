package com.ixderia.sgsdk.tgsdklib.ad;

public class TGSDKADConfig {
	public enum TGAdType {
		TGAdType3rdAward, TGAdType3rdCP
	}

	/**
	 * Public and mutable, so any holder can change the type or scene.
	 */
	public TGAdType type;
	public String scene;

	public TGSDKADConfig(TGAdType type, String scene) {
		this.type = type;
		this.scene = scene;
	}
}
