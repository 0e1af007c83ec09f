/*
 * Loads, caches and displays a full-screen interstitial ad. loadInterstitialAd checks the network,
 * an 8-second throttle, a remote status flag and a per-day frequency cap, then queues a JSON
 * request whose reply reaches onResult, which builds an AdWebView and loads the returned HTML.
 * When that page finishes loading, the web client's callback marks the ad ready and tells the
 * listener. showInterstitialAd then sizes the WebView for the current orientation, wraps it in a
 * dimmed backdrop with a close button, and posts the window to the main thread along with
 * impression tracking. adViewState and isLoaded together gate both calls.
 */
package com.tormevex.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.tormevex.video.net.HttpUtil;
import com.tormevex.video.net.TaskEntity;
import com.tormevex.video.utils.NetworkUtil;
import com.tormevex.video.utils.PreferencesHelper;
import com.tormevex.video.utils.SDKLog;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class InterstitialAd implements TaskEntity.OnResultListener
{
    /**
     * Idle state: a load may start, and the ad may be shown once isLoaded is also true.
     */
    static final int Default_State = 0;
    /**
     * Set while a request or its page load is in flight; loadInterstitialAd and showInterstitialAd
     * both return early in this state.
     */
    static final int Request_State = 1;
    protected int  adViewState;
    private Context context;
    /**
     * Normalized form of the key, used for config lookups and the request body, while AdManager
     * receives the raw key.
     */
    private String  magic_key;
    protected AdWebView frontWebView;
    private AdWebClient adWebClient;
    /**
     * Ad from the latest successful reply; showTrack reads its impression URLs, so it is null
     * until onResult succeeds.
     */
    private Ad ad;
    private int adSize = AdSize.Size_NA;
    /**
     * Set true only by the web view finish callback; cleared when a new load starts, after a show,
     * and by destory.
     */
    private boolean isLoaded;
    private InterstitialAdListener interstitialAdListener;

    /**
     * Installed on adWebClient in init; only the load-finish event changes any state.
     */
    private class AdViewCallback implements AdWebViewCallback
    {
       
        public AdViewCallback()
        {
            super();
        }
        
        public void onPageStarted()
        {
        
        }
        
        public void onWebViewClick(WebView webView)
        {
        
        }
        
        /**
         * This is the step that ends Request_State on success, so the ad becomes showable and the
         * listener hears it is ready.
         */
        public void onWebViewLoadFinish(WebView webView)
        {
            
            isLoaded = true;
            adViewState = Default_State;
            if(interstitialAdListener != null)
                interstitialAdListener.onInterstitialAdReady();
        }
    }
    
    public InterstitialAd(Context context, String magicKey)
    {
        super();
        init(context, magicKey);
    }

    private void init(Context context, String magicKey)
    {
        this.context = context;
        // The size starts as Size_NA, so the first init always replaces it with the fixed
        // interstitial size.
        if(adSize == AdSize.Size_NA)
            adSize = AdSize.getFixInterstitial();
        // The key and web client are set with or without a network, so a load works once the
        // network is back; a listener cannot be set yet at construction, so this callback never
        // fires.
        if(NetworkUtil.getInstance(context).isConnected() == false)
        {
            if(interstitialAdListener != null) interstitialAdListener.onInterstitialAdFailed("Network Error");
        }
        // Spaces are removed and the result is lowercased, so " AbC d" becomes "abcd".
        this.magic_key = magicKey.replace(" ", "").toLowerCase();
        AdManager.getInstance().initAdManager(context, magicKey);
        adWebClient = new AdWebClient(context);
        adWebClient.callback = new AdViewCallback();
    }
    protected InterstitialAdListener getInterstitialAdListener()
    {
        return interstitialAdListener;
    }
    
    /**
     * Queues every impression URL at the head of the queue with task id 261; onResult and onError
     * act only on id 256, so these replies are ignored. Before any successful onResult, ad is null
     * and the exception is caught and printed.
     */
    private void showTrack()
    {
        try
        {
            int len = ad.imp.size();
            for(int i = 0;i<len;i++)
            {
                HttpUtil.AddTaskToQueueHead(ad.imp.get(i), null, 261, new TrackParser(), this);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Drops the listener so later callbacks reach no one, and resets both flags so a fresh load
     * can start; any failure is swallowed.
     */
    public void destory()
    {
        try
        {
            adViewState = Default_State;
            ShowWindowAdvertUtils.remove(false);
            interstitialAdListener = null;
            isLoaded = false;
        }
        catch(Throwable tr)
        {
            
        }
    }
    
    public boolean isInterstitialAdReady()
    {
        return isLoaded;
    }
    
    public void loadInterstitialAd()
    {
        try
        {
        if(NetworkUtil.getInstance(context).isConnected() == false)
        {
            if(interstitialAdListener != null) interstitialAdListener.onInterstitialAdFailed("network error!");
            return;
        }
        // A load within 8000 ms of the last request, or while one is in flight, is dropped with no
        // callback; abs also blocks when the stored time lies in the future.
        if(Math.abs(AdManager.interstLastUpdate - System.currentTimeMillis()) < 8000L || adViewState == Request_State)
        {
            return;
        }
        // A status value that is not "true" in any letter case disables loading silently; a
        // missing status allows it.
        if(ConfigureModule.getConfigureData(magic_key, "status")!=null)
        {
            boolean enabled = Boolean.parseBoolean(ConfigureModule.getConfigureData(magic_key, "status").toString());
            if(!enabled) return;
        }
        int config_interTimes = 0;
        int interTimes = 0;
        // A missing frequency means no daily cap; a non-numeric value throws and is reported
        // through the catch below. With frequency 3 and a count of 3 today, the load returns.
        if(ConfigureModule.getConfigureData(magic_key, "frequency")!=null)
        {
            config_interTimes = Integer.parseInt(ConfigureModule.getConfigureData(magic_key, "frequency").toString());
            // A count stored on an earlier day is stale and counts as 0.
            interTimes = PreferencesHelper.getInstance(context).getILastTime() == Device.getToday()
                    ? PreferencesHelper.getInstance(context).getInterTimes() : 0;
            SDKLog.e("InterstitialAd", config_interTimes+" <---> "+interTimes);
            
            // Requests stop once the daily count reaches the configured frequency.
            if (interTimes >= config_interTimes) {
                return;
            }
        }
        // Entering Request_State blocks both new loads and showInterstitialAd until onResult,
        // onError or the WebView finish callback resets it to Default_State.
        isLoaded = false;
        adViewState = Request_State;
        // The ad object carries the magic key and ad type 3 and is nested under the ad tag of the
        // request body.
        JSONObject  ad = new JSONObject();
        JSONObject json = new JSONObject();
        ad.put(ParserTags.magic_key, magic_key);
        ad.put(ParserTags.ad_type, 3);
        json.put(ParserTags.ad, ad);
        
        // When app or device data is missing the failure callback fires and no request is sent.
        if (App.app != null && Device.device != null) {   
            json.put(ParserTags.app, App.app);
            json.put(ParserTags.device, Device.device);
        }
        else
        {
            if(interstitialAdListener != null) interstitialAdListener.onInterstitialAdFailed("参数错误");
            adViewState = Default_State;
            return;
        }
        json.put("adwidth", AdSize.getAdWidth(adSize));
        json.put("adheight", AdSize.getAdHeight(adSize));
        json.put(ParserTags.pv, 3);
        SDKLog.e("interstitialAd", json.toString());
        // Task id 256 is what lets onResult and onError recognise the reply to this request.
        HttpUtil.AddTaskToQueueHead("https://ads.example/Api/AdTrack/index", new StringEntity(json.toString(),"utf-8"), null, 256, new AdParser(), this);
        // Stamped after queueing, so the 8-second throttle counts from the send.
        AdManager.interstLastUpdate = System.currentTimeMillis();
        
        // The first request on a new day stores a count of 1 and stamps today; later requests the
        // same day store interTimes + 1.
        int lastTime = Device.getToday();
        if (PreferencesHelper.getInstance(context).getILastTime() != lastTime){
            PreferencesHelper.getInstance(context).saveInterTimes(1);
            PreferencesHelper.getInstance(context).saveILastTime();
        }else{
            PreferencesHelper.getInstance(context).saveInterTimes(interTimes + 1);
        }
        }
        catch(Throwable e)
        {
            // JSON, encoding and config-parsing failures all land here; the state is reset so a
            // later load is not blocked.
            e.printStackTrace();
            adViewState = Default_State;
            if(interstitialAdListener != null) interstitialAdListener.onInterstitialAdFailed(e.getMessage());
        }
    }

    public void setInterstitialAdListener(InterstitialAdListener interstitialAdListener)
    {
        this.interstitialAdListener = interstitialAdListener;
    }
    
    @Override
    public void onError(Object arg0)
    {
        SDKLog.e("InterstitialAd", "onError "+arg0.toString());
        TaskEntity taskEntity = (TaskEntity)arg0;
        // Only the ad request clears Request_State; tracking errors are just logged.
        if(taskEntity.taskId == 256)
        {
            if(interstitialAdListener != null) interstitialAdListener.onInterstitialAdFailed("error msg "+taskEntity.errorMsg.errorMessage);
            adViewState = Default_State;
        }
    }

    @Override
    public void onResult(Object arg0)
    {
        TaskEntity taskEntity = (TaskEntity)arg0;
        if(taskEntity.taskId == 256)
        {
            Ad ad = (Ad)taskEntity.outObject;
            SDKLog.e(" onResult  ", "code "+ad.code);
            // Code 0 means success. The state stays Request_State until the page-finish callback,
            // not until this method returns.
            if(ad.code == 0){
                String html = ad.html;
                frontWebView = new AdWebView(context);
                frontWebView.setAd(ad);
                frontWebView.getSettings().setSupportZoom(false);
                frontWebView.setBackgroundColor(Color.TRANSPARENT);
                frontWebView.setWebViewClient(adWebClient);
                
                if(interstitialAdListener != null){
                    frontWebView.setInterstitialAdListener(interstitialAdListener);
                }
                
                adWebClient.setAd(ad);
                // Completion of this load is what fires AdViewCallback.onWebViewLoadFinish through
                // adWebClient.
                frontWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
                this.ad = ad;
            }else{
                adViewState = Default_State;
                if(interstitialAdListener != null) interstitialAdListener.onInterstitialAdFailed("error msg "+ad.msg);
            }
        }
    }
    
    /**
     * Requires a prior successful load, because frontWebView is created only in onResult.
     */
    public void showInterstitialAd(Activity activity)
    {
        // Nothing to show before an ad has loaded, or once it has been shown.
        if(adViewState == Request_State || !isLoaded)
        {
            return;
        }
        
        FrameLayout.LayoutParams params = null;
        int orientation = context.getResources().getConfiguration().orientation;
        int width,height;
        // Landscape example with a 1920x1080 screen and an ad of 300x250: the shorter side becomes
        // 1080 - 55 = 1025, scale 1025/300 ≈ 3.42, giving 1025 wide and about 854 high.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();  
            float density = context.getResources().getDisplayMetrics().density;
            int screenWidth = metrics.widthPixels;  
            int screenHeight = metrics.heightPixels;  
            // scale the ad so its width fits the shorter screen side minus a 55px margin
            if (screenWidth >= screenHeight) {  
                float scw = Float.valueOf(screenHeight = screenHeight -55)/Float.valueOf(AdSize.getAdWidth(this.adSize));
                width = screenHeight;
                float real_h = (scw*AdSize.getAdHeight(this.adSize));
                height = (int)real_h;
            } else {  
                float scw = Float.valueOf(screenWidth = screenWidth -55)/Float.valueOf(AdSize.getAdWidth(this.adSize));
                width = screenWidth;
                float real_h = (scw*AdSize.getAdHeight(this.adSize));
                height = (int)real_h;
            } 
            params = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        }
        else if(orientation == Configuration.ORIENTATION_PORTRAIT){
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();  
            float density = context.getResources().getDisplayMetrics().density;
            int screenWidth = metrics.widthPixels;  
            int w_ad = (int)(density * AdSize.getAdWidth(this.adSize));
            int h_ad = (int)(density * AdSize.getAdHeight(this.adSize));
            if(w_ad > screenWidth)
            {
                float f = Float.valueOf(screenWidth = screenWidth -10)/Float.valueOf(AdSize.getAdWidth(this.adSize));
                float real_h = (f*AdSize.getAdHeight(this.adSize));
                w_ad = screenWidth;
                h_ad = (int)real_h;
           }
            width = w_ad;
            height = h_ad;
            params = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        }
        else{
            width = 0;
            height = 0;
        }
        
        FrameLayout adFrame = new FrameLayout(context);
        // Alpha 144 gives a semi-transparent black backdrop behind the centered container.
        adFrame.setBackgroundColor(Color.argb(144, 0, 0, 0));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        adFrame.setLayoutParams(layoutParams);
        final FrameLayout container = new FrameLayout(context);
        container.removeAllViews();
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER);
        container.setLayoutParams(containerParams);
        container.addView(frontWebView, params);
        // Invokes the page's getShowUrl script function as the ad is attached for display.
        frontWebView.loadUrl("javascript:getShowUrl()");
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The button is 33 dp square, but its 13 top and right margins are raw pixels and are not
        // scaled by density.
        int closeSize = (int)(33.0 * metrics.density);
        try{
            ImageButton close = new ImageButton(context);
            InputStream closeImage = context.getAssets().open("tormevex_close.png");
            Drawable drawable = Drawable.createFromStream(closeImage, "tormevex_close.png");
            closeImage.close();
            close.setBackgroundDrawable(drawable);
            int padding = (int)(0 * metrics.density);
            FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(closeSize,closeSize,Gravity.TOP | Gravity.RIGHT);
            closeParams.setMargins(padding, 13, 13, padding);
            container.addView(close,closeParams);
            close.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    ShowWindowAdvertUtils.remove(true);
                }
            });
        }catch (IOException e) {
            e.printStackTrace();
        }
        adFrame.removeAllViews();
        adFrame.addView(container);
        
        // ShowWindowAdvertUtils.init turns the toast type into an attached dialog, a window above
        // the activity's own that takes the activity's window token.
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_TOAST);
        // The token comes from the activity's decor view, so the activity window must already be
        // attached.
        windowParams.token = activity.getWindow().getDecorView().getWindowToken();
        windowParams.width = width;
        windowParams.height = height;
        windowParams.gravity = Gravity.CENTER;
        ShowWindowAdvertUtils.init(context, adFrame, windowParams, this.interstitialAdListener);
        // Posting to the main looper keeps the window operations on the UI thread whichever thread
        // calls this method.
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable(){

            @Override
            public void run() {
                try{
                // Any earlier window is removed before this one is shown; isLoaded is cleared
                // afterwards, so a second show needs a new load.
                ShowWindowAdvertUtils.remove(false);
                ShowWindowAdvertUtils.show();
                showTrack();
                isLoaded = false;
                }catch(Throwable e){                
                    if(interstitialAdListener != null) interstitialAdListener.onInterstitialAdFailed(e.getMessage());
                }
            }
        });
    }
}
