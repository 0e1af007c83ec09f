package com.tormevex.video.animation;

import java.util.Random;

public class SwitchAnimeFactory {
	public static final int PUSH_LEFT = 1;
	public static final int PUSH_UP = 2;
	public static final int FADE = 68;
	private static final int[] TYPES = { PUSH_LEFT, PUSH_UP, FADE };
	private static final Random random = new Random();

	/**
	 * Each of the three types comes back with equal chance, and no other value does.
	 */
	public static int randomAnimeType() {
		return TYPES[random.nextInt(TYPES.length)];
	}

	public static SwitchAnime getSwitchAnimation(int type) {
		return new SwitchAnime(type);
	}
}
