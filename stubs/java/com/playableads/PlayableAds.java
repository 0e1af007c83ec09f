/*
 * Stand-in for the ZplayAds playable-ad SDK (an ad service, not rebuilt). A request "loads" the
 * unit at once; presenting a loaded unit plays it through to the reward and the close, and
 * presenting one that is not loaded answers an error. No ad is fetched or shown.
 */
package com.playableads;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class PlayableAds {
	private static PlayableAds instance;
	private final String appId;
	private final Set<String> loaded = new HashSet<String>();

	private PlayableAds(String appId) {
		this.appId = appId;
	}

	public static synchronized PlayableAds init(Activity activity, String appId) {
		instance = new PlayableAds(appId);
		return instance;
	}

	public static synchronized PlayableAds getInstance() {
		return instance;
	}

	public void requestPlayableAds(String unitId, PlayPreloadingListener listener) {
		if (appId == null || unitId == null) {
			listener.onLoadFailed(1, "invalid app or unit id");
			return;
		}
		loaded.add(unitId);
		listener.onLoadFinished();
	}

	public boolean canPresentAd(String unitId) {
		return loaded.contains(unitId);
	}

	public void presentPlayableAD(String unitId, PlayLoadingListener listener) {
		if (!loaded.remove(unitId)) {
			listener.onAdsError(2, "no ad ready");
			return;
		}
		listener.onVideoStart();
		listener.onVideoFinished();
		listener.playableAdsIncentive();
		listener.onAdClosed();
	}
}
