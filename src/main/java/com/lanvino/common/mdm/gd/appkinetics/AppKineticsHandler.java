/*
 * Builds the dialogs that let the user pick the installed app that opens a web address or sends
 * mail. createChooser queries the package manager for activities that accept the intent and lists
 * them by label. Tapping an entry starts that exact activity. When no app matches, it throws an
 * exception naming the service, and the caller can show createNotFoundErrorDialog.
 */
package com.lanvino.common.mdm.gd.appkinetics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lanvino.common.mdm.gd.exceptions.NoGoodServiceAppFoundException;

import java.util.List;

/**
 * Builds the dialogs that let the user pick the application that opens a web page or sends an
 * e-mail for this application.
 */
public final class AppKineticsHandler {

	private static final String SERVICE_BROWSER = "open-url";
	private static final String SERVICE_MAIL = "send-email";

	private AppKineticsHandler() {
	}

	public static Dialog createDialogForBrowserHandler(Activity activity, String url)
			throws NoGoodServiceAppFoundException {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		return createChooser(activity, intent, SERVICE_BROWSER);
	}

	public static Dialog createDialogForMailHandler(Activity activity, GoodMailDescriptor descriptor)
			throws NoGoodServiceAppFoundException {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the matches to apps that handle e-mail.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, descriptor.getSubject());
		intent.putExtra(Intent.EXTRA_TEXT, descriptor.getBody());
		return createChooser(activity, intent, SERVICE_MAIL);
	}

	public static Dialog createNotFoundErrorDialog(Activity activity) {
		return new AlertDialog.Builder(activity)
				.setMessage(activity.getString(android.R.string.httpErrorUnsupportedScheme))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	private static Dialog createChooser(final Activity activity, final Intent intent, String service)
			throws NoGoodServiceAppFoundException {
		PackageManager pm = activity.getPackageManager();
		final List<ResolveInfo> handlers = pm.queryIntentActivities(intent, 0);
		// A null or empty match list throws instead of showing an empty dialog.
		if (handlers == null || handlers.isEmpty()) {
			throw new NoGoodServiceAppFoundException(service);
		}
		CharSequence[] labels = new CharSequence[handlers.size()];
		for (int i = 0; i < handlers.size(); i++) {
			// Labels are stored in the same order as the handlers, so the clicked index "which"
			// selects the matching ResolveInfo.
			labels[i] = handlers.get(i).loadLabel(pm);
		}
		return new AlertDialog.Builder(activity)
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ResolveInfo info = handlers.get(which);
						// The shared intent is copied, and the copy gets an explicit package and
						// class, so the chosen activity opens directly and the original intent
						// stays unchanged for later clicks.
						Intent target = new Intent(intent);
						target.setClassName(info.activityInfo.packageName, info.activityInfo.name);
						activity.startActivity(target);
					}
				})
				.create();
	}
}
