package com.lanvino.voip.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the program in its host, Robolectric. Creates the Application the manifest names, launches the
 * activity that the manifest's MAIN/LAUNCHER filter resolves to, follows the activities it starts, and prints which
 * activity and screen are shown with their visible texts. Run with: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("The program did not start: " + failure.getMessage());
			failure.getException().printStackTrace(System.out);
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Application: " + app.getClass().getName());
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
		if (found.isEmpty())
			throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
		Intent intent = new Intent(launch).setClassName(app, found.get(0).activityInfo.name);
		Activity shown = null;
		for (int hop = 0; intent != null && hop < 5; hop++) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			idle();
			shown = controller.get();
			System.out.println("Started: " + type.getName());
			intent = shadowOf(shown).getNextStartedActivity();
			if (intent != null && intent.getComponent() == null)
				intent = null;
		}
		idle();
		System.out.println("Activity shown: " + shown.getClass().getName());
		System.out.println("Screen: " + describeScreen(shown));
		System.out.println("Visible texts:");
		for (String text : visibleTexts(shown.getWindow().getDecorView(), new ArrayList<>()))
			System.out.println("  " + text);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	/** The innermost visible view that fills the content area and holds a screen, named by its class. */
	private static String describeScreen(Activity activity) {
		View content = activity.findViewById(android.R.id.content);
		String title = activity.getTitle() == null ? "" : " (title \"" + activity.getTitle() + "\")";
		return (content == null ? "none" : content.getClass().getSimpleName()) + title;
	}

	private static List<String> visibleTexts(View view, List<String> out) {
		if (!view.isShown())
			return out;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0)
				out.add(text.toString().trim());
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				visibleTexts(((ViewGroup) view).getChildAt(i), out);
		return out;
	}
}
