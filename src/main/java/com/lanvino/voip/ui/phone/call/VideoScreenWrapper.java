/*
 * Builds the video page's views in code with CallScreenWrapper's helpers and exposes each view as
 * a final field for the page code to fill and wire. Under a vertical root come the fps header, an
 * info bar with call quality and a hidden poor-network bar, the local video frame, two hidden
 * notes and a row of video buttons. recolor applies the call branding colours through
 * CallScreenWrapper.recolorLayout.
 */
package com.lanvino.voip.ui.phone.call;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmetro.gd.R;

/**
 * The views of the video page: header and info bars, the local video container, the video
 * buttons and the waiting / not-sending notes. The views are built in code into the given layout.
 */
public class VideoScreenWrapper {
	public final LinearLayout header;
	public final LinearLayout infoBarsContainer;
	public final LinearLayout callQualityContainer;
	public final ImageView callQualityIcon;
	public final TextView callQualityText;
	public final LinearLayout poorContainer;
	public final TextView fps;
	public final FrameLayout localVideoContainer;
	public final TextView waitingVideo;
	public final TextView notSendingVideo;
	public final ImageButton tapToSend;
	public final CallScreenWrapper.ToggleImageButton muteOnOff;
	public final CallScreenWrapper.ToggleImageButton cameraOnOff;
	public final ImageButton cameraFrontBack;

	public VideoScreenWrapper(ViewGroup layout) {
		Context c = layout.getContext();
		LinearLayout root = CallScreenWrapper.column(c, layout);
		header = CallScreenWrapper.row(c, root);
		// text() gives the fps view the ESetting.ColorCallText colour when the view is created.
		fps = CallScreenWrapper.text(c, header);
		infoBarsContainer = CallScreenWrapper.row(c, root);
		callQualityContainer = CallScreenWrapper.row(c, infoBarsContainer);
		callQualityIcon = CallScreenWrapper.image(c, callQualityContainer);
		callQualityText = CallScreenWrapper.text(c, callQualityContainer);
		poorContainer = CallScreenWrapper.row(c, infoBarsContainer);
		// Hidden until the page reports a poor network.
		poorContainer.setVisibility(View.GONE);
		localVideoContainer = CallScreenWrapper.add(root, new FrameLayout(c));
		waitingVideo = CallScreenWrapper.text(c, root);
		// Both notes start hidden, and the page shows the one that applies.
		waitingVideo.setVisibility(View.GONE);
		notSendingVideo = CallScreenWrapper.text(c, root);
		notSendingVideo.setVisibility(View.GONE);
		LinearLayout buttons = CallScreenWrapper.row(c, root);
		tapToSend = CallScreenWrapper.button(buttons, new ImageButton(c), R.drawable.ic_dialog_video);
		// Mute and camera on/off are ToggleImageButtons, so their state shows through the selected
		// drawable state; tap-to-send and front/back are plain buttons.
		muteOnOff = CallScreenWrapper.button(buttons, new CallScreenWrapper.ToggleImageButton(c), R.drawable.btn_mute);
		cameraOnOff = CallScreenWrapper.button(buttons, new CallScreenWrapper.ToggleImageButton(c), R.drawable.btn_camera);
		cameraFrontBack = CallScreenWrapper.button(buttons, new ImageButton(c), R.drawable.btn_camera_front_back);
	}

	public void recolor(ViewGroup layout) {
		CallScreenWrapper.recolorLayout(layout);
	}
}
