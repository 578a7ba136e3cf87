/*
 * Shows a settings screen with two buttons for sharing the app, one by email and one through an
 * installed Twitter client. A click on Email either opens an AppKinetics mail dialog (Good
 * Dynamics builds) or a system chooser for an email intent. A click on Twitter first checks that a
 * supported client exists, then dims both buttons and fetches a shortened store link on a
 * background thread. When that finishes, the buttons come back and the client is started with the
 * share text and the link. onStart and onStop hide and restore the navigation screen, and onStop
 * also dismisses any AppKinetics dialog this screen opened.
 */
package com.lanvino.voip.ui.settings.share;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.mdm.gd.appkinetics.AppKineticsHandler;
import com.lanvino.common.mdm.gd.appkinetics.GoodMailDescriptor;
import com.lanvino.common.mdm.gd.exceptions.NoGoodServiceAppFoundException;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.google.android.gms.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Screen responsible of sharing stuff to social medias
 */
public class ShareScreen extends BaseScreen implements View.OnClickListener {

	public static final String LOG_TAG = ShareScreen.class.getSimpleName();

	/**
	 * Duration in milliseconds of the fade used by disableButtons and enableButtons.
	 */
	private final int ANIM_DURATION = 400;
	private static final float FULL_ALPHA = 1.0f;
	private static final float HALF_ALPHA = 0.5f;

	private View mTwitter;
	private View mEmail;

	/**
	 * Ordered pairs of package-name prefix and display name; findTwitterClient tries them in this
	 * order, so an earlier entry wins when several clients are installed.
	 */
	private List<Pair<String, String>> mTwitterApps;

	/**
	 * Kept so that onStop can dismiss whichever AppKinetics dialog sendEmail last showed, the mail
	 * dialog or the not-found error.
	 */
	private Dialog				mGoodAppKineticsDialog;

	public ShareScreen(final MainActivity activity) {
		super(activity);
	}

	@Override
	protected void onCreate() {

		super.onCreate();

		// Supported Twitter clients: package name prefix and display name.
		mTwitterApps = new ArrayList<Pair<String, String>>();
		// The order of these adds is the preference order used by findTwitterClient.
		mTwitterApps.add(new Pair<String, String>("com.twitter.android", "Twitter"));
		mTwitterApps.add(new Pair<String, String>("com.levelup.touiteur", "Plume"));
		mTwitterApps.add(new Pair<String, String>("com.hootsuite.droid", "HootSuite"));
		mTwitterApps.add(new Pair<String, String>("com.twidroid", "UberSocial"));

		((TextView) mToolbar.findViewById(com.solmetro.gd.R.id.screen_toolbar_title)).setText(getString(R.string.tSocialMediaShareTitle));

		ViewGroup view = getScreenLayout();

		mEmail = view.findViewById(com.solmetro.gd.R.id.share_screen_email);
		mEmail.setOnClickListener(this);

		mTwitter = view.findViewById(com.solmetro.gd.R.id.share_screen_twitter);
		mTwitter.setOnClickListener(this);

		// Fonts are applied to the whole layout before recoloring, so recolorScreen works on the
		// final views.
		Utils.applyFontsToAllChildViews(view, true);

		recolorScreen();
	}

	/**
	 * Blocks further clicks while the link is being shortened; setFillAfter keeps the buttons at
	 * half alpha after the 400 ms fade until enableButtons fades them back.
	 */
	private void disableButtons() {

		View[] views = { mTwitter, mEmail };

		for (View v : views) {
			v.setClickable(false);
			// The fade goes from 1.0 to 0.5, the reverse of the one in enableButtons.
			AlphaAnimation a = new AlphaAnimation(FULL_ALPHA, HALF_ALPHA);
			a.setDuration(ANIM_DURATION);
			a.setFillAfter(true);
			v.startAnimation(a);
		}
	}

	private void enableButtons() {

		View[] views = { mTwitter, mEmail };

		for (View v : views) {
			v.setClickable(true);
			AlphaAnimation a = new AlphaAnimation(HALF_ALPHA, FULL_ALPHA);
			a.setDuration(ANIM_DURATION);
			a.setFillAfter(true);
			v.startAnimation(a);
		}
	}

	/**
	 * doInBackground runs off the UI thread and returns the shortened link, or null on any
	 * failure; onPostExecute runs on the UI thread and always re-enables the buttons, whatever the
	 * outcome.
	 */
	private void doAsyncUrlShortening() {

		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String result = null;
				try {

					String googleShortenerApiUrl = getString(R.string.tUrlShortenerApiUrl);
					// The long link is the store URL resource followed by the app's package name;
					// it is appended unencoded to the shortener URL resource.
					String urlToShorten = getString(R.string.tGooglePlayUrl) + Utils.getPackageName();

					URL url = new URL(googleShortenerApiUrl + urlToShorten);
					AndroidLog.i(LOG_TAG, "URL = " + url.toString());

					BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
					try {
						// Only the first line of the response is used as the shortened link; an
						// empty stream gives null.
						result = in.readLine();
					} finally {
						in.close();
					}

				} catch (MalformedURLException e) {
					AndroidLog.e(LOG_TAG, e.getLocalizedMessage());
				} catch (IOException e) {
					AndroidLog.e(LOG_TAG, e.getLocalizedMessage());
				} catch (Exception e) {
					// Every exception is only logged, so result stays null and onPostExecute
					// reports a connection error.
					AndroidLog.e(LOG_TAG, e.getLocalizedMessage());
				}

				return result;
			}

			@Override
			protected void onPostExecute(String shortenedUrl) {
				super.onPostExecute(shortenedUrl);

				enableButtons();

				Context ctx = Utils.getContext();
				// The client is looked up again here instead of reusing the one found on click, so
				// the share goes to whatever matches now.
				Pair<String, Intent> clientSharer = findTwitterClient();

				// A missing link shows the server connection error even when a client was found,
				// and no share is started.
				if (clientSharer != null && clientSharer.first != null && shortenedUrl != null) {
					CustomToast.makeCustText(ctx, String.format(getString(R.string.tSocialMediaShareTwitterClientNameMessage), clientSharer.first), Toast.LENGTH_LONG).show();

					clientSharer.second.putExtra(Intent.EXTRA_TEXT, getString(R.string.tSocialMediaShareTwitterText) + " " + shortenedUrl);
					// Needed because the activity is started from Utils.getContext(), which need
					// not be an Activity context.
					clientSharer.second.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(clientSharer.second);
				} else {
					CustomToast.makeCustText(ctx, getString(R.string.tServerConnectionError), Toast.LENGTH_LONG).show();
				}
			}

		}.execute();
	}

	/*
	 * Helper methods
	 */

	private String getString(int stringResId) {
		// Resolves strings through Utils.getContext() rather than the activity, which lets
		// doInBackground call it too.
		return Utils.getContext().getString(stringResId);
	}

	// right now verification is soft. just open applications according to
	// package name
	public Pair<String, Intent> findTwitterClient() {

		// Returns null when nothing matches; otherwise the display name and a text/plain
		// ACTION_SEND intent pinned to the matched package, which the caller fills with text.
		Pair<String, Intent> result = null;

		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		final PackageManager packageManager = Utils.getContext().getPackageManager();
		// Only activities that accept plain-text sends with the default category are candidates.
		final List<ResolveInfo> resolutions = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

		for (int i = 0; i < mTwitterApps.size(); i++) {

			Search: for (ResolveInfo info : resolutions) {

				String packageName = info.activityInfo.packageName;
				// Prefix match, so any package whose name starts with a listed prefix counts as
				// that client.
				if (packageName != null && packageName.startsWith(mTwitterApps.get(i).first)) {
					shareIntent.setPackage(packageName);
					result = new Pair<String, Intent>(mTwitterApps.get(i).second, shareIntent);
					// The labelled break leaves only the inner loop; the check below stops the
					// outer loop so the first listed client wins.
					break Search;
				}
			}

			if (result != null) {
				break;
			}
		}

		return result;
	}

	/*
	 * Social Medias sharing
	 */

	private void sendEmail() {
		// Good Dynamics builds share through an AppKinetics mail app; other builds use a system
		// email chooser.
		if (Utils.isGoodDynamicsBuild()) {
			GoodMailDescriptor descriptor = new GoodMailDescriptor();
			descriptor.setSubject(LocalString.getBrandedString(getString(R.string.tSocialMediaShareEmailSubject)));
			descriptor.setBody(getString(R.string.tSocialMediaShareEmailText));

			try {
				mGoodAppKineticsDialog = AppKineticsHandler.createDialogForMailHandler(getMainActivity(), descriptor);
				getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mGoodAppKineticsDialog);
			} catch (NoGoodServiceAppFoundException e) {
				// No mail service app was found, so an error dialog is shown instead and stored in
				// the same field for onStop.
				mGoodAppKineticsDialog = AppKineticsHandler.createNotFoundErrorDialog(getMainActivity());
				getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mGoodAppKineticsDialog);
			}
		} else {
			Intent email = new Intent(Intent.ACTION_SEND);
			email.putExtra(Intent.EXTRA_SUBJECT, LocalString.getBrandedString(getString(R.string.tSocialMediaShareEmailSubject)));
			email.putExtra(Intent.EXTRA_TEXT, getString(R.string.tSocialMediaShareEmailText));
			// This MIME type limits the chooser to apps that handle email messages.
			email.setType("message/rfc822");

			Intent choice = Intent.createChooser(email, getString(R.string.tSocialMediaShareEmailChooserTitle));
			getMainActivity().startActivity(choice);
		}

	}

	/*
	 * OnClickListener
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case com.solmetro.gd.R.id.share_screen_email:

			AndroidLog.d(LOG_TAG, "Clicked on Email.");
			sendEmail();

			break;

		case com.solmetro.gd.R.id.share_screen_twitter:

			AndroidLog.d(LOG_TAG, "Clicked on Twitter.");

			Pair<String, Intent> clientSharer = findTwitterClient();

			// Checking here means no network request is made when no supported client is
			// installed.
			if (clientSharer == null) {

				CustomToast.makeCustText(getMainActivity(), getString(R.string.tSocialMediaShareTwitterClientNotFound), Toast.LENGTH_LONG).show();

			} else {

				// The buttons stay disabled until onPostExecute of the shortening task re-enables
				// them.
				disableButtons();
				doAsyncUrlShortening();
				CustomToast.makeCustText(getMainActivity(), getString(R.string.tPleaseWaitShorteningUrl), Toast.LENGTH_SHORT).show();

			}

			break;

		default:
			AndroidLog.d(LOG_TAG, "Unknown item clicked.");
			break;

		}
	}

	/*
	 * BaseScreen stuff
	 */

	@Override
	public EScreen getScreen() {
		return EScreen.ShareScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Settings;
	}

	@Override
	protected int getLayoutResourceId() {
		return com.solmetro.gd.R.layout.share_screen_layout;
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
		// no state to save
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {
		// no state to restore
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Hidden here and shown again in onStop, so the two calls stay paired over the screen's
		// lifetime.
		NavigationScreen.class.cast(getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
	}

	@Override
	protected void onStop() {
		super.onStop();
		NavigationScreen.class.cast(getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();

		// Dismisses through the same dialog controller that showed it in sendEmail.
		if (mGoodAppKineticsDialog != null) {
			getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGoodAppKineticsDialog);
		}
	}

	/*
	 * Coloring
	 */

	@Override
	protected void recolorScreen() {

		Collection<ColoringData> cds = new ArrayList<ColoringData>();
		// Both buttons get the user's selection color in simple mode.
		cds.add(new ColoringData(com.solmetro.gd.R.id.share_screen_twitter, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		cds.add(new ColoringData(com.solmetro.gd.R.id.share_screen_email, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));

		ColoringHelper.colorViews((ViewGroup) getMainActivity().findViewById(android.R.id.content), cds);
	}

}
