package com.ixderia.sgsdk.tgsdklib.ad;

/**
 * Has no callbacks; setBannerADListener takes it.
 */
public interface ITGBannerADListener {
}
