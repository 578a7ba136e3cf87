/*
 * Shows the bundled help pages in a WebView placed into the More tab's frame. showScreen first
 * copies every raw HTML and CSS resource into private storage, passing its text through brand
 * substitution. It then opens the main help file named by a setting through a file URL, so the
 * copied pages and style sheets sit together in one directory. A custom WebViewClient keeps
 * ordinary links inside the WebView, sends support-site links to an external viewer and mailto
 * links to a send intent. The back key walks back through WebView history until the main page is
 * reached.
 */
package com.lanvino.voip.ui.more;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TableLayout;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.ArrayList;

class HelpMoreScreen extends MoreScreen {
	@SuppressWarnings("unused")
	private final static String LOG_TAG = "HelpMoreScreen";
	Context mContext;
	WebView mWebView;
	boolean isWebView;

	HelpMoreScreen(MoreTab moreTab) {
		super(moreTab);

		mContext = moreTab.getMainAct();
		mWebView = new WebView(mContext);
		mWebView.setLayoutParams(new TableLayout.LayoutParams(
				TableLayout.LayoutParams.FILL_PARENT,
				TableLayout.LayoutParams.FILL_PARENT));
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.getSettings().setBuiltInZoomControls(true);
		// The help pages run with JavaScript enabled.
		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every branch below sets this to true, so the WebView never loads a URL on its
				// own; the third branch loads it explicitly instead.
				boolean bRet = false;

				// support site links are opened in an external browser
				if (url.contains("https://support.softphone.example")) {
					// Returning true leaves this URL to the external viewer alone; the WebView
					// only steps back.
					view.goBack();
					Log.d("URL = " + url);
					Uri uri = Uri.parse(url);
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
					bRet = true;
				} else if (url.startsWith("mailto:")) {
					// EXTRA_EMAIL takes an array, so the single recipient is wrapped in a
					// one-element array, while the CC value is passed as a plain string.
					MailTo oMailTo = MailTo.parse(url);
					Intent oIntent = new Intent(Intent.ACTION_SEND);
					oIntent.setType("text/plain");
					oIntent.putExtra(Intent.EXTRA_EMAIL,
							new String[] { oMailTo.getTo() });
					oIntent.putExtra(Intent.EXTRA_SUBJECT,
							oMailTo.getSubject());
					oIntent.putExtra(Intent.EXTRA_CC, oMailTo.getCc());
					oIntent.putExtra(Intent.EXTRA_TEXT, oMailTo.getBody());
					mContext.startActivity(oIntent);
					// The current page is reloaded after the mail intent starts.
					view.reload();
					bRet = true;
				} else {
					view.loadUrl(url);
					bRet = true;
				}

				return bRet;
			}
		});

	}

	@Override
	public EMoreScreen getScreenType() {
		return EMoreScreen.eHelp;
	}

	@Override
	public void refresh() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press counts; auto-repeat events of a held key fall through to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			ISettingsUiCtrlActions settings = mMoreTab.getMainAct()
					.getUIController().getSettingsUICBase().getUICtrlEvents();
			String mainHelpFile = settings.getStr(ESetting.HelpLocalFile);
			// A substring test on "/" plus the file name. For example, with main file index.html,
			// a URL ending in /files/index.html matches, so the key goes to super and can leave
			// the screen. Any other page steps back if WebView history allows.
			if (!mWebView.getUrl().contains("/" + mainHelpFile)
					&& mWebView.canGoBack()) {
				mWebView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void showScreen() {
		Log.d("HelpMoreScreen", "showScreen() start");

		// 1. copy HTML files to private storage
		{
			// File names are listed from the R.raw class and then filtered by extension.
			ArrayList<String> rawFileList = Utils
					.getListOfRawResourceNames(R.raw.class);
			for (String fileName : rawFileList) {
				if (fileName.endsWith(".htm") || fileName.endsWith(".html")
						|| fileName.endsWith(".css")) {
					String baseName = fileName;
					// The extension is stripped to load the resource by its base name, while the
					// file is saved under its full name. For example, help.html is loaded as help
					// and written back as help.html. Every name that passes the filter contains a
					// dot, so the strip always applies.
					int pos = baseName.lastIndexOf('.');
					if (pos != -1) {
						baseName = baseName.substring(0, pos);
					}
					String fileBuf = Utils.loadRawResourceTextFile(baseName);
					// Resources that fail to load are skipped and not written.
					if (fileBuf != null) {
						fileBuf = LocalString.getBrandedString(fileBuf);
						Utils.savePrivateTextFile(fileName, fileBuf);
					}
				}
			}
		}

		// 2. open the main help file from private storage in the WebView
		{
			ISettingsUiCtrlActions settings = mMoreTab.getMainAct()
					.getUIController().getSettingsUICBase().getUICtrlEvents();
			String mainHelpFile = settings.getStr(ESetting.HelpLocalFile);
			// Builds a file URL under the app files directory, where the pages were just saved, so
			// the copy step must run first.
			String helpUrl = "file://" + Utils.getFilesDirectory() + "/"
					+ mainHelpFile;
			Log.d("HelpMoreScreen", "Opening URL '" + helpUrl + "' in WebView");
			mWebView.loadUrl(helpUrl);
			mMoreTab.getFrameLayout().addView(mWebView);
		}
		Log.d("HelpMoreScreen", "showScreen() end");
	}

	@Override
	public void onDestroyUI() {
	}
}
