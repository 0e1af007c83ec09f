/*
 * Adapts the PlayableAds library to the host SDK's ad interface, and only the TGAdType3rdAward
 * config type is handled. preload reads an app id and an ad unit id from the ad's promo settings,
 * initializes PlayableAds once and requests an ad with this object as the callback. show presents
 * the ad only when couldShow reports it ready. Library callbacks are then forwarded to whichever
 * general, reward, monitor and preload listeners have been set, and a null passed to any setter
 * keeps the earlier listener.
 */
package com.ixderia.sgsdk.adsdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.playableads.PlayLoadingListener;
import com.playableads.PlayPreloadingListener;
import com.playableads.PlayableAds;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADMonitorListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGBannerADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGRewardVideoADListener;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADFlow;

public class TGSDKADZplayads extends TGSDKADZplayadsVersion implements PlayLoadingListener, PlayPreloadingListener {

	/**
	 * Set by the first preload of a TGAdType3rdAward config and null before that; show, couldShow
	 * and onLoadFailed all read it.
	 */
	private String adUnitId;
	private PlayableAds ads;
	private ITGADListener listener = null;
    private ITGPreloadListener preloadListener = null;
    private ITGRewardVideoADListener rewardAdListener = null;
    private ITGADMonitorListener monitorListener = null;
	/**
	 * Makes PlayableAds.init and the ad request run at most once per instance, so later preload
	 * calls issue no new request and do not change the app id or ad unit id.
	 */
	private boolean hasInit = false;
	
    @Override
    public String name()
    {
        return "zplayads";
    }

    @Override
    public String platformId()
    {
        return "36";
    }

	@Override
	public void back(Activity activity) {

	}

	@Override
	public boolean checkADSDK(TGSDKAD ad) {
		return TGSDKADSDKFactory.checkADSDKActivity(this.name(),"com.playableads.activity.PlayableADActivity");
	}

	@Override
	public boolean checkParams(TGSDKAD ad) {
    	// Both config keys must pass the factory check; because && short-circuits, checkADSDK runs
    	// only when both keys pass.
    	return TGSDKADSDKFactory.checkADSDKParams(this.name(),"ZplayAdsAppId") && TGSDKADSDKFactory.checkADSDKParams(this.name(),"ZplayAdsAdUnitId") && this.checkADSDK(ad);
	}

	@Override
	public void init(TGSDKAD ad) {

	}

	@Override
	public void reloadAd(Activity activity, TGSDKAD ad) {

	}

	@Override
	public void preload(Activity activity, TGSDKAD ad, TGSDKADConfig adConfig, ITGPreloadListener listener) {

		// A null listener leaves the previously stored preload listener in place.
		if (listener != null) {
            this.preloadListener = listener;
        }

        switch (adConfig.type) {
            case TGAdType3rdAward:
                if(!hasInit){
					String appId = ad.getFromSGPROMO("ZplayAdsAppId");
					this.adUnitId = ad.getFromSGPROMO("ZplayAdsAdUnitId");

					ads = PlayableAds.init(activity, appId);
					// This object is passed as the request callback, so the load results arrive at
					// onLoadFinished or onLoadFailed below.
					ads.requestPlayableAds(this.adUnitId, this);
					hasInit = true;
				}
                break;

            default:
                break;
        }
	}

	@Override
	public void show(Activity activity, TGSDKAD ad, TGSDKADConfig config) {

		switch (config.type)
        {
            case TGAdType3rdAward:
                // The ads null check makes show do nothing until a preload has initialized the
                // library.
                if (couldShow(config) && ads != null)
                {
                    // With this object as the callback, playback start, finish, close, click,
                    // reward and error events arrive at the methods below.
                    ads.presentPlayableAD(this.adUnitId, this);
                }
                break;

            default:
                break;
        }
	}

	@Override
	public void closeBanner() {

	}

	@Override
	public TGSDKADFlow.AdFlow checkPrice(TGSDKADConfig config) {
		// No price flow is offered for this network, so callers always receive null.
		return null;
	}

	@Override
	public void setADListener(ITGADListener listener) {
		if (listener != null) {
            this.listener = listener;
        }
	}

	@Override
	public void setADMonitorListener(ITGADMonitorListener listener) {
		if (listener != null) {
            this.monitorListener = listener;
        }
	}

	@Override
	public void setBannerADListener(ITGBannerADListener adListener) {

	}

	@Override
    public void setRewardVideoADListener(ITGRewardVideoADListener listener) {
        if (listener != null) {
            this.rewardAdListener = listener;
        }
    }

	@Override
	public void cleanCache() {

		TGSDKUtil.debug(this.name() + " not support cleanCache");
	}

	@Override
	public boolean couldShow(TGSDKADConfig config) {
		boolean ret = false;

        switch (config.type) {
            case TGAdType3rdAward:
                // Readiness comes from the library singleton for the ad unit stored by preload;
                // every other config type leaves ret false and logs a warning with the scene.
                ret = PlayableAds.getInstance().canPresentAd(this.adUnitId);
                break;

            default:
                TGSDKUtil.warning(this.name() + " not support [" + config.scene + "] AD type");
                break;
        }
		return ret;
	}

	@Override
	public void onPause(Activity activity) {

	}

	@Override
	public void onResume(Activity activity) {

	}

	@Override
	public void onStart(Activity activity) {

	}

	@Override
	public void onStop(Activity activity) {

	}

	@Override
	public void onDestroy(Activity activity) {

	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

	}

    @Override
    public void onAdClosed() {
        TGSDKUtil.debug("Zplayads onAdClosed: ");
		if(listener!=null)
		{
			listener.onADClose(this.name());
		}
    }

    /**
     * Show success is reported when video playback starts, not when presentPlayableAD is called.
     */
    @Override
    public void onVideoStart() {
        // 视频播放开始
        TGSDKUtil.debug("Zplayads onVideoStart");
		if(listener!=null)
		{
			listener.onShowSuccess(this.name());
		}

    }

    @Override
    public void onVideoFinished() {
        // 视频播放完毕
        TGSDKUtil.debug("Zplayads onVideoFinished: ");
		if(listener!=null)
		{
			listener.onADComplete(this.name());
		}

    }

    @Override
    public void onLandingPageInstallBtnClicked() {
        // 点击下载按钮

        TGSDKUtil.debug("Zplayads onLandingPageInstallBtnClicked: ");
		if(listener!=null)
		{
			listener.onADClick(this.name());
		}

    }

    /**
     * A reward is reported twice, once to the monitor listener as a successful award and once to
     * the reward listener.
     */
    @Override
    public void playableAdsIncentive() {
        // 在此回调奖励
        TGSDKUtil.debug("Zplayads playableAdsIncentive: ");
		if(monitorListener!=null)
		{
			monitorListener.onADAward(true, this.name());
		}

		if(rewardAdListener!=null)
		{
			rewardAdListener.onADAwardSuccess(this.name());
		}

    }

    /**
     * A single library error fans out to three listeners: a failed show, a failed award and an
     * unsuccessful award on the monitor.
     */
    @Override
    public void onAdsError(int errorCode, String errorMsg) {
        TGSDKUtil.debug("Zplayads onAdsError: ");
		if(listener!=null)
		{
			listener.onShowFailed(this.name(), errorMsg);
		}

		if(rewardAdListener!=null)
		{
			rewardAdListener.onADAwardFailed(this.name(), errorMsg);
		}

		if(monitorListener!=null)
		{
			monitorListener.onADAward(false, this.name());
		}

    }

    @Override
    public void onLoadFinished() {
        // 成功缓存，可播放广告了
        TGSDKUtil.debug("Zplayads onLoadFinished: ");
		if(preloadListener!=null)
		{
			preloadListener.onVideoADLoaded(this.name());
		}

    }

    @Override
    public void onLoadFailed(int errorCode, String errorMsg) {
        // 缓存失败；广告已填充且可播放时按加载成功处理
        TGSDKUtil.debug("Zplayads onLoadFailed: ");
		// Only the exact message "ads filled" with a presentable ad counts as a load, which calls
		// onVideoADLoaded. Any other message, null or empty included, goes to the monitor as a
		// fetch failure, and the preload listener is not told. isEmpty runs first, so a null
		// message never reaches equals.
		if(!TextUtils.isEmpty(errorMsg) && errorMsg.equals("ads filled") && this.ads.canPresentAd(this.adUnitId))
		{
			if(preloadListener!=null)
			{
				preloadListener.onVideoADLoaded(this.name());
			}

		}
		else{
			if(monitorListener!=null)
			{
				monitorListener.onADFetchFailed(this.name(), errorMsg);
			}
		}

    }

}
