/*
 * Keeps one overlay view in static fields and attaches or detaches it through the WindowManager,
 * so init must run before show. init swaps in a new view, params and listener. show adds the view
 * and reports success or failure. remove detaches it, firing the close callback first when asked.
 */
package com.tormevex.video;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

public class ShowWindowAdvertUtils {

    private static WindowManager windowManager;
    private static WindowManager.LayoutParams param;
    private static Context context;
    private static View adView;
    private static InterstitialAdListener interstitialAdListener;

    public static void init(Context context, View adView, WindowManager.LayoutParams param, InterstitialAdListener interstitialAdListener) {
        ShowWindowAdvertUtils.context = context;
        // adView and param here are the arguments, not the static fields, so the old view is
        // removed only when the new call supplies both.
        if (windowManager != null && adView != null && param != null) {
            remove(false);
        }
        windowManager = (WindowManager) ShowWindowAdvertUtils.context.getSystemService(Context.WINDOW_SERVICE);
        ShowWindowAdvertUtils.adView = adView;
        ShowWindowAdvertUtils.param = param;
        // Overwrites the window type on the caller's own params object.
        ShowWindowAdvertUtils.param.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        ShowWindowAdvertUtils.interstitialAdListener = interstitialAdListener;
    }

    public static void remove(boolean isNotify) {
        if (isNotify && ShowWindowAdvertUtils.adView != null && ShowWindowAdvertUtils.interstitialAdListener != null) {
            interstitialAdListener.onInterstitialAdClose();
        }
        try {
            if (ShowWindowAdvertUtils.adView != null) {
                windowManager.removeViewImmediate(adView);
                // Clearing the field makes later remove calls no-ops, and show does nothing until
                // init is called again.
                ShowWindowAdvertUtils.adView = null;
            }
        } catch (Throwable e) {
        }
    }

    public static void show() {
        try {
            if (adView != null) {
                windowManager.addView(adView, param);
            }
        } catch (Throwable e) {
            if (interstitialAdListener != null) {
                interstitialAdListener.onInterstitialAdFailed(e.getMessage());
            }
            // On failure only onInterstitialAdFailed fires; onInterstitialAdShow is skipped.
            return;
        }
        if (interstitialAdListener != null) {
            interstitialAdListener.onInterstitialAdShow();
        }
    }

}
