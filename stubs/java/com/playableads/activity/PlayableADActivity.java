/*
 * Stand-in for the ZplayAds playable-ad SDK (an ad service, not rebuilt): the activity the
 * adapter checks for. It shows nothing.
 */
package com.playableads.activity;

import android.app.Activity;

public class PlayableADActivity extends Activity {
}
