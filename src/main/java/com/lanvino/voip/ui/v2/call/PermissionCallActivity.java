/*
 * onCreate either forwards at once when RECORD_AUDIO is held, or builds a text and a cancel button
 * in code and asks for the permission. The grant arrives in onRequestPermissionsResult, which
 * forwards through showCallActivity; a denial leaves the waiting screen up.
 */
package com.lanvino.voip.ui.v2.call;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.ui.v2.call.stripped.DeadCallActivity;
import com.solmetro.gd.R;

/**
 * The call screen while the app may not record audio: it asks for the permission and, once
 * granted, hands over to CallActivity, or DeadCallActivity for a fake call (with the same
 * extras). Until then the user can only end the calls.
 */
public class PermissionCallActivity extends AppCompatActivity {
	/**
	 * Ties the permission result back to this request.
	 */
	private static final int REQUEST_RECORD_AUDIO = 110;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (PermissionHandler.checkPermission(this, Manifest.permission.RECORD_AUDIO)) {
			showCallActivity();
			// Returns so that no waiting layout is built for an activity that is already
			// finishing.
			return;
		}
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		TextView text = new TextView(this);
		text.setText(LocalString.getStr(R.string.tAudioRecordPermissionMissingText));
		layout.addView(text);
		Button hangup = new Button(this);
		hangup.setText(android.R.string.cancel);
		hangup.setOnClickListener(v -> {
			// Hangs up only while the controllers still exist; the activity finishes either way.
			if (!Controllers.isDestroyed())
				Controllers.get().phone.hangupAll();
			finish();
		});
		layout.addView(hangup);
		setContentView(layout);
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO }, REQUEST_RECORD_AUDIO);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, since one permission was requested; an empty result
		// array does nothing.
		if (requestCode == REQUEST_RECORD_AUDIO && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			showCallActivity();
	}

	private void showCallActivity() {
		// DeadCallActivity is chosen only when the origin extra equals the fake-call marker; a
		// missing extra gives CallActivity.
		Intent intent = new Intent(this, "CALL_ACT_ORIGIN_FAKE_CALL".equals(getIntent().getStringExtra("CALL_ACTIVITY_ORIGIN"))
				? DeadCallActivity.class : CallActivity.class);
		if (getIntent().getExtras() != null)
			intent.putExtras(getIntent().getExtras());
		intent.setAction(Intent.ACTION_VIEW);
		// The finish below removes this screen, so Back does not return to it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}
}
