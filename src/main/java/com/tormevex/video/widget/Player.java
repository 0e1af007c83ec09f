package com.tormevex.video.widget;

/**
 * What plays a video ad; handed to each VideoPlayerListener call.
 */
public interface Player {
}
