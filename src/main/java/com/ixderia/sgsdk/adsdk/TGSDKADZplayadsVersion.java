package com.ixderia.sgsdk.adsdk;

import com.ixderia.sgsdk.tgsdklib.ad.ITGADPlatform;

/**
 * The supertype of the ZplayAds adapter: TGSDK calls it through ITGADPlatform.
 */
public abstract class TGSDKADZplayadsVersion implements ITGADPlatform {
}
