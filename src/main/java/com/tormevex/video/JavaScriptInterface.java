/*
 * Bridges JavaScript in an ad WebView to native actions: the page calls adClick, adShow, dismiss
 * and finish, which use the listeners and the object given to the setters. adClick reports the
 * click to the banner and interstitial listeners. It then opens ad.deep_link when the device can
 * handle it, or otherwise branches on ad.adtype to open AdActivity, start DownloadService, or view
 * ad.lpg. Either way it queues the ad.click URLs through sendTrack and passes the page's
 * "@@"-joined URLs to the click callback. adShow only queues its own URLs. setAd must run before
 * adClick.
 */
package com.tormevex.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.tormevex.video.net.HttpUtil;
import com.tormevex.video.utils.AppUtils;
import com.tormevex.video.utils.DatabaseUtils;
import com.tormevex.video.utils.Record;
import com.tormevex.video.utils.SDKLog;

import java.util.ArrayList;

public class JavaScriptInterface {

    private Context mContext;
    private FullScreenAdListener fullscreenAdListener;
    private InterstitialAdListener interstitialAdListener;
    private AdBannerListener adBannerListener;
    private Ad ad;
    private WebViewOnClickCallBack webViewOnClickCallBack ;

    public JavaScriptInterface(Context c) {
        mContext = c;
    }

    public void setWebViewOnClickCallBack(WebViewOnClickCallBack webViewOnClickCallBack) {
        this.webViewOnClickCallBack = webViewOnClickCallBack;
    }

    public void setFullScreenAdListener(FullScreenAdListener fullscreenAdListener) {
        this.fullscreenAdListener = fullscreenAdListener;
    }

    public void setInterstitialAdListener(InterstitialAdListener interstitialAdListener) {
        this.interstitialAdListener = interstitialAdListener;
    }

    public void setBannerListener(AdBannerListener adBannerListener) {
        this.adBannerListener = adBannerListener;
    }

    public void setAd(Ad ad) {
        // Logging calls ad.toString(), so a null argument throws NullPointerException here and the
        // previous object is kept.
        SDKLog.e("setAd ", ad.toString());
        this.ad = ad;
    }

    @JavascriptInterface
    public void adClick(String extraUri) {
        try {
            if (adBannerListener != null) {
                adBannerListener.onAdClick();
            }
            if (interstitialAdListener != null) {
                interstitialAdListener.onInterstitialAdClick();
                // Takes the overlay down with isNotify false, so onInterstitialAdClose is not
                // fired and only the click is reported.
                ShowWindowAdvertUtils.remove(false);
            }
            String lpg;
            // The deep link wins only when it is non-empty and some activity resolves it;
            // otherwise control falls through to the adtype branches below.
            if (!TextUtils.isEmpty(ad.deep_link)) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(ad.deep_link));
                if (AppUtils.deviceCanHandleIntent(mContext, intent)) {
                    // NEW_TASK lets a non-Activity context start the activity, and CLEAR_TASK
                    // clears the target task first; CLEAR_TASK has no effect without NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                    sendTrack(ad.click);
                    if (webViewOnClickCallBack != null) {
                        ArrayList<String> urls = new ArrayList<>();
                        // Entries are joined by "@@"; a single "@" stays inside its URL.
                        for (String url : extraUri.split("@@")) {
                            if (url.length() > 0) urls.add(url);
                        }
                        webViewOnClickCallBack.onWebViewClick(urls);
                    }
                    // Returning here skips the second sendTrack, so ad.click fires once per click.
                    return;
                }
            }
            lpg = ad.lpg;
            // adtype 2 saves a download record, then opens AdActivity with the landing URL and,
            // when present, the package name.
            if (ad.adtype == 2) {
                insertDownloadRecord(mContext, ad);
                Intent intent = new Intent(mContext, AdActivity.class);
                intent.putExtra("url", lpg);
                if (!TextUtils.isEmpty(ad.pkg)) {
                    intent.putExtra(ParserTags.pkg, ad.pkg);
                }
                mContext.startActivity(intent);
            } else if (ad.adtype == 1) {
                insertDownloadRecord(mContext, ad);
                Utils.showToast(mContext, "正在下载中...请稍候!");
                Bundle bundle = new Bundle();
                bundle.putString(ParserTags.lpg, lpg);
                bundle.putString(ParserTags.pkg, ad.pkg);
                DownloadService.actionDownloadService(mContext, DownloadService.ACTION_DOWNLOAD_START, bundle);
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(ad.lpg));
                mContext.startActivity(intent);
            }

            // If any start call above throws, the catch skips this tracking and the callback.
            sendTrack(ad.click);
            if (webViewOnClickCallBack != null) {
                ArrayList<String> urls = new ArrayList<>();
                // Entries are joined by "@@"; a single "@" stays inside its URL.
                for (String url : extraUri.split("@@")) {
                    if (url.length() > 0) urls.add(url);
                }
                webViewOnClickCallBack.onWebViewClick(urls);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @JavascriptInterface
    public void adShow(String extraUri) {
        // Splits like adClick and queues every piece as a tracking URL; any failure, including a
        // null argument, is silently ignored.
        try {
            ArrayList<String> urls = new ArrayList<>();
            // Entries are joined by "@@"; a single "@" stays inside its URL.
            for (String url : extraUri.split("@@")) {
                if (url.length() > 0) urls.add(url);
            }
            sendTrack(urls);
        } catch (Exception ex) {
        }
    }

    /**
     * Stores the tracking lists as "@@"-joined strings from Utils.list2String, so
     * Utils.string2List can split them back. Errors are swallowed so a failed insert never stops
     * the click flow.
     */
    public void insertDownloadRecord(Context context, Ad ad) {
        try {
            Record record = new Record();
            record.setUrl(ad.lpg);
            if (!TextUtils.isEmpty(ad.pkg)) {
                record.setPkgName(ad.pkg);
            }
            record.setDownsucc(Utils.list2String(ad.down_succ));
            record.setInstallsucc(Utils.list2String(ad.install_succ));
            record.setAppactive(Utils.list2String(ad.active));
            record.setNotify(ad.notify);
            record.setAppname(ad.app_name);
            // Tags the record with the host app's package name and today's value from
            // Device.getToday.
            record.setOwner(context.getPackageName());
            record.setDayofyear(Device.getToday());
            record.setInstallstart(Utils.list2String(ad.install_start));
            record.setDownstart(Utils.list2String(ad.down_start));
            DatabaseUtils.insertRecord(context, record);
        } catch (Exception ex) {
        }
    }

    /**
     * Puts each URL at the head of the HttpUtil queue as task 260 with no result listener, so the
     * response only reaches TrackParser; a null list throws and is printed.
     */
    public void sendTrack(ArrayList<String> track) {
        try {
            for (String tk : track) {
                HttpUtil.AddTaskToQueueHead(tk, null, 260, new TrackParser(), null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @JavascriptInterface
    public void dismiss() {
        if (fullscreenAdListener != null) {
            fullscreenAdListener.onFullScreenAdDismiss();
        }
    }

    /**
     * Behaves the same as dismiss: both only notify the full-screen listener.
     */
    @JavascriptInterface
    public void finish() {
        if (fullscreenAdListener != null) {
            fullscreenAdListener.onFullScreenAdDismiss();
        }
    }


}
