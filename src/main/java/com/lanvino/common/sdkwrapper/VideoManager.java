/*
 * The start method attaches a handler to the SDK video object and asks for the codec list; the
 * handler stores the answer and runs the queued callbacks. Until that answer arrives, getCodecs
 * only queues. The stop method detaches the handler and drops both the list and the queue, so
 * start must run again before any callback fires.
 */
package com.lanvino.common.sdkwrapper;

import com.lanvino.common.util.Log;
import com.rendator.sdk.SipVideo;
import com.rendator.sdk.android.SipVideoAndroid;
import com.rendator.sdk.handler.SipVideoHandler;
import com.rendator.sdk.pb.Video;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the video codec list of the SDK: it is asked for once at start, and callers that want it
 * before it arrives are called back when it does.
 */
public class VideoManager {
	private static final String LOG_TAG = "VideoManager";

	public interface VideoCodecCallback {
		void onCodecsLoaded(List<Video.VideoCodecInfo> codecs);
	}

	private final List<VideoCodecCallback> mOnCodecsReady = new ArrayList<VideoCodecCallback>();
	private List<Video.VideoCodecInfo> mCodecs;
	private SipVideoAndroid mVideo;

	private final SipVideoHandler mHandler = new SipVideoHandler() {
		@Override
		public void onVideoCodecListUpdatedEvent(SipVideo api, Video.VideoEvents.VideoCodecListUpdatedEvent event) {
			List<VideoCodecCallback> waiting;
			synchronized (VideoManager.this) {
				mCodecs = event.getCodecInfoList();
				// The callbacks are copied and the queue cleared under the lock, then run outside
				// it. A callback that calls getCodecs therefore gets the stored list at once
				// instead of being queued again.
				waiting = new ArrayList<VideoCodecCallback>(mOnCodecsReady);
				mOnCodecsReady.clear();
			}
			for (VideoCodecCallback callback : waiting)
				callback.onCodecsLoaded(event.getCodecInfoList());
		}

		@Override
		public void onVideoDeviceListUpdatedEvent(SipVideo api, Video.VideoEvents.VideoDeviceListUpdatedEvent event) {
		}
	};

	VideoManager() {
	}

	void start() {
		mVideo = SipVideoAndroid.get(PhoneHolder.get());
		mVideo.addHandler(mHandler);
		mVideo.queryCodecList();
	}

	synchronized void stop() {
		if (mVideo != null)
			mVideo.removeHandler(mHandler);
		mVideo = null;
		// After stop, getCodecs queues callbacks again until a later start's query is answered.
		mCodecs = null;
		mOnCodecsReady.clear();
	}

	public void getCodecs(VideoCodecCallback callback) {
		List<Video.VideoCodecInfo> codecs;
		synchronized (this) {
			codecs = mCodecs;
			if (codecs == null) {
				mOnCodecsReady.add(callback);
				return;
			}
		}
		// This runs on the caller's thread; queued callbacks run instead on the thread that
		// delivers the SDK event.
		callback.onCodecsLoaded(codecs);
	}

	/**
	 * Applies the preferred video resolution level to every video codec.
	 */
	public void setPreferedVideoLevel(final int level) {
		Log.d(LOG_TAG, "setPreferedVideoLevel " + level);
		getCodecs(new VideoCodecCallback() {
			@Override
			public void onCodecsLoaded(List<Video.VideoCodecInfo> codecs) {
				// The video object is looked up afresh rather than read from mVideo, which stop
				// sets to null.
				SipVideoAndroid video = SipVideoAndroid.get(PhoneHolder.get());
				for (Video.VideoCodecInfo info : codecs)
					video.setPreferredResolution(info.getId(), level);
			}
		});
	}
}
