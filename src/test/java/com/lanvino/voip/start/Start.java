/*
 * Runs the program from a plain main method by handing this class to JUnit, so that Robolectric
 * builds the Android environment, and then reports what a user would see after launch. The test
 * starts the program through AppHarness and lets the looper settle. It then prints the application
 * class, the activity shown, a description of its screens and the visible texts gathered from the
 * decor view. main turns each test failure into a printed message and stack trace, and sets the
 * exit status.
 */
package com.lanvino.voip.start;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.ScreenManager;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the program in its host, Robolectric. Creates the Application the manifest names, launches the
 * activity that the manifest's MAIN/LAUNCHER filter resolves to, follows the activities it starts (AppHarness), and
 * prints which activity and screen are shown with their visible texts. Run with: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		// Running through JUnitCore instead of calling start() directly is what makes
		// RobolectricTestRunner set up the Android environment first.
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("The program did not start: " + failure.getMessage());
			failure.getException().printStackTrace(System.out);
		}
		// Exit status 0 only when the run succeeded and 1 otherwise, so a script can check whether
		// the program started.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Application: " + app.getClass().getName());
		Activity shown = AppHarness.start();
		// Runs the tasks the last activity scheduled in the next 5 s, so that the texts printed
		// below reflect them.
		AppHarness.idle();
		System.out.println("Activity shown: " + shown.getClass().getName());
		System.out.println("Screen: " + describeScreen(shown));
		System.out.println("Visible texts:");
		for (String text : visibleTexts(shown.getWindow().getDecorView(), new ArrayList<>()))
			System.out.println("  " + text);
	}

	/** The screens MainActivity's ScreenManager shows (tab bar, selected tab, details), else the content view. */
	private static String describeScreen(Activity activity) {
		String title = activity.getTitle() == null ? "" : " (title \"" + activity.getTitle() + "\")";
		ScreenManager screens = activity instanceof MainActivity ? ((MainActivity) activity).getScreenManager() : null;
		// Any activity other than a MainActivity whose tab bar exists is described by the class of
		// its content view plus its title.
		if (screens == null || screens.getScreen(EScreenContainer.NavigationScreen) == null) {
			View content = activity.findViewById(android.R.id.content);
			return (content == null ? "none" : content.getClass().getSimpleName()) + title;
		}
		NavigationScreen tabBar = (NavigationScreen) screens.getScreen(EScreenContainer.NavigationScreen);
		List<ENavigation> tabs = new ArrayList<>();
		// Descriptors are matched to ENavigation by position, so the i-th descriptor stands for
		// the i-th enum constant; only visible ones are listed.
		for (int i = 0; i < tabBar.getTabDescriptors().size(); i++)
			if (tabBar.getTabDescriptors().get(i).isVisible())
				tabs.add(ENavigation.values()[i]);
		BaseScreen details = screens.getScreen(EScreenContainer.DetailsScreen);
		return "tab bar " + (tabBar.getScreenLayout().isShown() ? "shown" : "hidden") + " with tabs " + tabs
				+ ", selected tab " + tabBar.getSelectedTab() + "; details screen "
				+ (details == null ? "none" : details.getScreen() + " (" + details.getClass().getSimpleName() + ")") + title;
	}

	private static List<String> visibleTexts(View view, List<String> out) {
		// A view that is not shown, or has no visible rectangle on screen, is skipped together
		// with its whole subtree.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
			return out;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Texts are trimmed, and blank ones are dropped.
			if (text != null && text.toString().trim().length() > 0)
				out.add(text.toString().trim());
		}
		// Children are visited in index order, so the texts come out depth-first in layout order.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				visibleTexts(((ViewGroup) view).getChildAt(i), out);
		return out;
	}
}
