/*
 * WebView whose constructor turns on JavaScript and plugins and picks the default zoom from
 * Device.dpi.
 */
package com.tormevex.video;

import android.content.Context;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;

class SQWebView extends WebView {

    SQWebView(Context context) {
        super(context);
        WebSettings webSettings = getSettings();
        webSettings.setRenderPriority(WebSettings.RenderPriority.NORMAL);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // MEDIUM is also kept for densities without a case, such as xhdpi (320), and high density
        // gets FAR while low gets CLOSE.
        WebSettings.ZoomDensity density = WebSettings.ZoomDensity.MEDIUM;
        switch (Device.dpi) {
            case DisplayMetrics.DENSITY_HIGH:
                density = WebSettings.ZoomDensity.FAR;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                density = WebSettings.ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_LOW:
                density = WebSettings.ZoomDensity.CLOSE;
                break;
        }
        webSettings.setDefaultZoom(density);
    }

}
