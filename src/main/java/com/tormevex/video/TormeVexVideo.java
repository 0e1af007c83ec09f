/*
 * Singleton that fetches one video ad, caches its video file and launches VideoAdActivity to play
 * it, with adViewState moving between Default, Request and Ready. fetchedVideoAd posts a JSON
 * request to HttpUtil as task 256 and gets the reply in onResult or onError. onResult keeps the
 * parsed object and runs the loadVideo runnable on a one-thread pool. That runnable downloads the
 * file and messages mHandler, which sets the ad ready or retries the fetch. init must run first to
 * set the context, key and pool.
 */
package com.tormevex.video;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.tormevex.video.net.HttpUtil;
import com.tormevex.video.net.TaskEntity;
import com.tormevex.video.utils.AppUtils;
import com.tormevex.video.utils.DownLoadUtil;
import com.tormevex.video.utils.MD5;
import com.tormevex.video.utils.SDKLog;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class TormeVexVideo implements TaskEntity.OnResultListener {

    private static volatile TormeVexVideo instance;
    private String TAG = "TormeVexVideo";
    private Context context;
    private ThreadPoolExecutor mThreadPool;
    /**
     * Counts consecutive failed loads; it is reset on success and after the failure is reported.
     */
    private int retryTimes = 0;
    /**
     * Static and volatile so isVideoReady and playVideoAd see changes made from the handler and
     * network callbacks.
     */
    protected static volatile int adViewState = 0;
    private Ad adEntity;
    private VideoAdListener videoAdListener;
    static final int Default_State = 0;
    static final int Request_State = 1;
    static final int Ready_State = 2;
    private String magic_key;
    /**
     * A Handler built with no Looper binds to the creating thread's Looper, so getInstance must
     * first be called on a thread that has one.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Sent by loadVideo when the cached file exists after the download.
                case 257:
                    adViewState = Ready_State;
                    retryTimes = 0;
                    if (videoAdListener != null) {
                        videoAdListener.onVideoAdReady();
                    }
                    break;
                // Sent when the ad's package is already installed. The fetch is retried with the
                // counter at 1, 2 and 3; the fourth failure reports and resets it, so one call can
                // trigger up to four requests.
                case 259:
                    adViewState = Default_State;
                    retryTimes++;
                    if (retryTimes <= 3) {
                        // State was just set to Default, so fetchedVideoAd's guard lets the retry
                        // through.
                        fetchedVideoAd();
                    } else {
                        retryTimes = 0;
                        if (videoAdListener != null) {
                            videoAdListener.onVideoAdFailed("Video Ad not found");
                        }
                    }
                    break;
                // Sent when the file is missing after the download or the runnable threw; retries
                // follow the same count as above.
                case 258:
                    adViewState = Default_State;
                    retryTimes++;
                    if (retryTimes <= 3) {
                        fetchedVideoAd();
                    } else {
                        retryTimes = 0;
                        if (videoAdListener != null) {
                            videoAdListener.onVideoAdFailed("Video cache error");
                        }
                    }
                    break;

            }
        }


    };

    private Runnable loadVideo = new Runnable() {
        @Override
        public void run() {
            try {
                Ad ad = adEntity;
                if (AppUtils.isPackageInstalled(context, ad.pkg)) {
                    SDKLog.e(TAG, ad.pkg + " installed");
                    mHandler.sendEmptyMessage(259);
                    return;
                }
                // The file name is the MD5 of video_url, so the same URL always maps to the same
                // file under DownloadService.DL_PATH; the existence check that follows is the only
                // success signal.
                String fileName = MD5.getMD5(adEntity.video_url);
                String fileUrl = adEntity.video_url;
                DownLoadUtil.downloadAd(fileName, fileUrl);
                File file = new File(DownloadService.DL_PATH + fileName);
                if (file.exists()) {
                    mHandler.sendEmptyMessage(257);
                } else {
                    mHandler.sendEmptyMessage(258);
                }
            } catch (Exception e) {
                mHandler.sendEmptyMessage(258);

            }

        }
    };

    private TormeVexVideo() {
    }

    public static synchronized TormeVexVideo getInstance() {
        if (instance == null) {
            synchronized (TormeVexVideo.class) {
                if (instance == null) {
                    instance = new TormeVexVideo();
                }
            }
        }
        return instance;
    }

    /**
     * Sets the listener after the shared init and returns the singleton for chaining.
     */
    public TormeVexVideo init(Context context, String magic_key, VideoAdListener videoAdListener) {
        init(context, magic_key);
        this.videoAdListener = videoAdListener;
        return instance;
    }

    public boolean isVideoReady() {
        return adViewState == Ready_State;
    }

    private void init(Context context, String magic_key) {
        this.context = context;
        this.magic_key = magic_key;
        AdManager.getInstance().initAdManager(context, magic_key);
        // Created only once, so calling init again keeps the same single worker and downloads run
        // one at a time.
        if (mThreadPool == null) {
            mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        }
    }

    public VideoAdListener getVideoAdListener() {
        return videoAdListener;
    }

    private void loadVideo() {
        // Skips queuing only while the runnable is still waiting; one that is already running is
        // not in the queue, so a second run can be queued behind it.
        if (!mThreadPool.getQueue().contains(loadVideo)) {
            mThreadPool.execute(loadVideo);
        }

    }


    //获取广告
    public void fetchedVideoAd() {
        // Once a request is made, the state stays Request until the download ends, so repeat calls
        // are ignored and playVideoAd returns early until then.
        if (adViewState == Request_State) {
            return;
        }
        try {
            adViewState = Request_State;
            JSONObject requestJson = new JSONObject();
            JSONObject json = new JSONObject();
            json.put(ParserTags.magic_key, magic_key);
            json.put(ParserTags.ad_type, 1);
            requestJson.put(ParserTags.ad, json);
            // App.app and Device.device must be filled in before fetching, or the call fails at
            // once and resets the state.
            if (App.app != null && Device.device != null) {
                requestJson.put(ParserTags.app, App.app);
                requestJson.put(ParserTags.device, Device.device);
            } else {
                if (videoAdListener != null) {
                    videoAdListener.onVideoAdFailed("参数错误");
                }
                adViewState = Default_State;
                return;
            }
            requestJson.put(ParserTags.pv, 3);
            SDKLog.e("fetchedVideoAd", requestJson.toString());
            // Passing this as the listener routes the AdParser result to onResult or onError with
            // taskId 256.
            HttpUtil.AddTaskToQueueHead("https://ads.example/Api/AdTrack/index", new StringEntity(requestJson.toString(), "utf-8"), null, 256, new AdParser(), this);//获取广告
        } catch (Exception e) {
            if (videoAdListener != null) {
                videoAdListener.onVideoAdFailed("参数错误");
            }
            adViewState = Default_State;
        }

    }

    @Override
    public void onResult(Object arg) {
        TaskEntity taskEntity = (TaskEntity) arg;
        // Callbacks for other task ids are ignored.
        if (taskEntity.taskId == 256) {
            Ad ad = (Ad) taskEntity.outObject;
            if (ad == null) {
                if (videoAdListener != null) {
                    videoAdListener.onVideoAdFailed("Video Ad not found");
                }
                adViewState = Default_State;
                return;
            }
            // Only code 0 with a non-empty video_url goes on to the download; any other code
            // reports ad.msg and resets the state.
            if (ad.code == 0) {
                if (TextUtils.isEmpty(ad.video_url)) {
                    if (videoAdListener != null) {
                        videoAdListener.onVideoAdFailed("video url error");
                    }
                    adViewState = Default_State;
                } else {
                    adEntity = ad;
                    loadVideo();
                }
            } else {
                if (videoAdListener != null) {
                    videoAdListener.onVideoAdFailed(ad.msg);
                }
                adViewState = Default_State;
            }
        }
    }

    @Override
    public void onError(Object arg0) {
        TaskEntity taskEntity = (TaskEntity) arg0;
        if (taskEntity.taskId == 256) {
            if (videoAdListener != null) {
                videoAdListener.onVideoAdFailed(taskEntity.errorMsg.errorMessage);
            }
            adViewState = Default_State;
        }
    }

    public void playVideoAd() {
        try {
            // Plays only in Ready state; a null context or adEntity also returns, leaving the
            // state as it was.
            if (adViewState == Request_State || adViewState == Default_State) {
                return;
            }
            if (context != null && adEntity != null) {
                boolean video_skip = false;
                if (ConfigureModule.getConfigureData(magic_key, "video_skip") != null) {
                    // Boolean.parseBoolean makes any value other than a case-insensitive "true"
                    // mean false.
                    video_skip = Boolean.parseBoolean(ConfigureModule
                            .getConfigureData(magic_key, "video_skip")
                            .toString());
                }
                ArrayList<String> imp = new ArrayList<>();
                ArrayList<String> click = new ArrayList<>();
                ArrayList<String> video_start = new ArrayList<>();
                ArrayList<String> down_succ = new ArrayList<>();
                ArrayList<String> install_succ = new ArrayList<>();
                ArrayList<String> active = new ArrayList<>();
                ArrayList<String> install_start = new ArrayList<>();
                ArrayList<String> down_start = new ArrayList<>();
                // Impression URLs merge adEntity.imp then video_imp, and clicks merge click then
                // video_click, into new ArrayLists that go into the intent as extras.
                imp.addAll(adEntity.imp);
                imp.addAll(adEntity.video_imp);
                click.addAll(adEntity.click);
                click.addAll(adEntity.video_click);
                video_start.addAll(adEntity.video_start);
                boolean is_touch = adEntity.is_touch == 1;
                down_succ.addAll(adEntity.down_succ);
                install_succ.addAll(adEntity.install_succ);
                active.addAll(adEntity.active);
                install_start.addAll(adEntity.install_start);
                down_start.addAll(adEntity.down_start);

                Intent i = new Intent(context, VideoAdActivity.class);
                i.putExtra("video_skip", video_skip);
                i.putExtra(ParserTags.imp, imp);
                i.putExtra(ParserTags.click, click);
                i.putExtra(ParserTags.video_start, video_start);
                i.putExtra(ParserTags.is_touch, is_touch);
                i.putExtra(ParserTags.down_succ, down_succ);
                i.putExtra(ParserTags.install_succ, install_succ);
                i.putExtra(ParserTags.active, active);
                i.putExtra(ParserTags.install_start, install_start);
                i.putExtra(ParserTags.down_start, down_start);
                i.putExtra(ParserTags.html, adEntity.video_html);
                i.putExtra(ParserTags.video_hurl, adEntity.video_hurl);
                i.putExtra(ParserTags.lpg, adEntity.lpg);
                i.putExtra(ParserTags.video_url, adEntity.video_url);
                i.putExtra(ParserTags.pkg, adEntity.pkg);
                i.putExtra(ParserTags.notify, adEntity.notify);
                i.putExtra(ParserTags.app_name, adEntity.app_name);
                // NEW_TASK is needed because the stored context may not be an Activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);

                // Resetting to Default makes each fetched ad play once; isVideoReady stays false
                // until another fetch completes.
                adViewState = Default_State;

            }
        } catch (Throwable e) {
            e.printStackTrace();
            if (videoAdListener != null) {
                videoAdListener.onVideoAdFailed(e.getMessage());
            }
            adViewState = Default_State;
        }
    }

}
