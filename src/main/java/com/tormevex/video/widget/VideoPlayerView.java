package com.tormevex.video.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Plays a local file or a URL and tells its listener how playback goes; progress is reported
 * every half second while playing (times in milliseconds).
 */
public class VideoPlayerView extends FrameLayout implements Player {
	private static final long PROGRESS_INTERVAL = 500;
	private final VideoView videoView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private VideoPlayerListener listener;

	private final Runnable progress = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself only while playing, so the loop ends on its own once playback
			// stops.
			if (videoView.isPlaying()) {
				if (listener != null) {
					listener.onVideoProgress(VideoPlayerView.this, videoView.getCurrentPosition(), videoView.getDuration());
				}
				handler.postDelayed(this, PROGRESS_INTERVAL);
			}
		}
	};

	public VideoPlayerView(Context context) {
		super(context);
		videoView = new VideoView(context);
		addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Playback starts as soon as the video is prepared; no separate start call is
				// needed.
				videoView.start();
				if (listener != null) {
					listener.onVideoPlay(VideoPlayerView.this);
				}
				handler.post(progress);
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				handler.removeCallbacks(progress);
				if (listener != null) {
					listener.onVideoComplete(VideoPlayerView.this);
				}
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				handler.removeCallbacks(progress);
				if (listener != null) {
					listener.onVideoError(VideoPlayerView.this);
				}
				// Returning true handles the error here, so VideoView shows no dialog of its own.
				return true;
			}
		});
	}

	public void addCallback(VideoPlayerListener listener) {
		this.listener = listener;
	}

	public void playAd(String path) {
		// Only http and https go as URIs; anything else is a file path. A null path throws.
		if (path.startsWith("http://") || path.startsWith("https://")) {
			videoView.setVideoURI(Uri.parse(path));
		} else {
			videoView.setVideoPath(path);
		}
	}

	public void pause() {
		videoView.pause();
		handler.removeCallbacks(progress);
		if (listener != null) {
			listener.onVideoPause(this);
		}
	}

	public void resume() {
		videoView.start();
		handler.post(progress);
		if (listener != null) {
			listener.onVideoResume(this);
		}
	}

	/**
	 * Progress stops first, so no tick asks a stopped player for its position.
	 */
	public void stopAd() {
		handler.removeCallbacks(progress);
		videoView.stopPlayback();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Counts an up event as a click but returns super's result, so the event still reaches the
		// children.
		if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
			listener.onVideoClick(this);
		}
		return super.onInterceptTouchEvent(event);
	}
}
