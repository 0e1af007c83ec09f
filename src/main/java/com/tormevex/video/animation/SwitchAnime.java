package com.tormevex.video.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.tormevex.video.AdSize;

/**
 * The in and out animations of one switch type, sized from the ad size.
 */
public class SwitchAnime {
	private static final long DURATION = 500;
	private final int type;

	SwitchAnime(int type) {
		this.type = type;
	}

	public Animation getSwichInAnime(int adSize) {
		return build(adSize, true);
	}

	public Animation getSwitchOutAnime(int adSize) {
		return build(adSize, false);
	}

	/**
	 * In moves the view from one ad width away to zero, or one height for PUSH_UP. Out moves it
	 * the same distance the other way. For example, width 320 slides 320 to 0, then 0 to -320. An
	 * unknown type pushes left.
	 */
	private Animation build(int adSize, boolean in) {
		int width = AdSize.getAdWidth(adSize);
		int height = AdSize.getAdHeight(adSize);
		Animation animation;
		switch (type) {
		case SwitchAnimeFactory.PUSH_UP:
			animation = in ? new TranslateAnimation(0, 0, height, 0) : new TranslateAnimation(0, 0, 0, -height);
			break;
		case SwitchAnimeFactory.FADE:
			animation = in ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
			break;
		default:
			animation = in ? new TranslateAnimation(width, 0, 0, 0) : new TranslateAnimation(0, -width, 0, 0);
			break;
		}
		animation.setDuration(DURATION);
		return animation;
	}
}
