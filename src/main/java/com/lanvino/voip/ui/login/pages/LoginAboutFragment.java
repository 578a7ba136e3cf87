/*
 * Shows the about screen of the login flow as a scrolling list of text rows, with a logo that
 * reacts to taps. onCreateView sets up the list, adapter, handler and text color. onStart, which
 * needs those objects and so must run after onCreateView, rebuilds mData from settings, license
 * and GUI visibility config, then gives this fragment to the adapter as its data provider.
 * onResume posts a delayed auto scroll to the last row, which runs once per instance. The URLs
 * saved by initData are read back in onItemClick to open link rows, and seven logo taps enable dev
 * mode.
 */
package com.lanvino.voip.ui.login.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.lists.recycler.ISimpleDataProvider;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager;
import com.lanvino.common.uireusable.adapters.AboutListAdapter;
import com.lanvino.common.uireusable.datatypes.AboutText;
import com.lanvino.common.uireusable.featurex.ILoginFlow;
import com.lanvino.common.uireusable.featurex.PageFragmentFeatureX;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.solmetro.gd.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@Layout(R.layout.about_screen_layout)
public class LoginAboutFragment extends PageFragmentFeatureX implements View.OnClickListener, ISimpleDataProvider<AboutText>, OnRecyclerItemClickListener
{
	private static final String TAG = LoginAboutFragment.class.getSimpleName();
	private RecyclerView mRecyclerView;
	private ScrollLinearLayoutManager mLayoutManager;
	private AboutListAdapter mAdapter;
	private ImageView mLogoImage;
	/**
	 * Rows in display order; rebuilt in onStart and read by getItemAt, getItemsCount, onItemClick
	 * and mScroller.
	 */
	private List<AboutText> mData = new LinkedList<AboutText>();
	/**
	 * Counts logo taps and is never reset, so only the seventh tap enables dev mode and later taps
	 * do nothing more.
	 */
	private int mDevModeCounter = 0;
	private Handler mHandler;
	/**
	 * Set by the first scroller run and never cleared here, so later resumes of the same instance
	 * do not scroll again.
	 */
	private boolean mAutoScrollStarted;
	/**
	 * Decoded from the ColorAboutText setting; it colors the adapter's text and tints the logo and
	 * co-brand logo.
	 */
	private int mAboutTextColor;

	/**
	 * Kept after initData so onItemClick can match a tapped row and open its address.
	 */
	private String mAboutUrl1;
	private String mAboutUrl2;

	/**
	 * Public no-argument constructor so the framework can recreate the fragment.
	 */
	public LoginAboutFragment(){}
	
	@SuppressLint("ValidFragment")
	public LoginAboutFragment(Context ctx, ILoginFlow flow)
	{
		super(ctx, flow);
	}
	
	

	private void initData()
	{
		IGuiKey keyCopyRightLicensors = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("AboutCopyRightsLicensors");
		IGuiKey keyCounterPath = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("AboutCounterPathCopyRights");
		IGuiKey keyCobranding = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CoBrandingLogo");

		
		boolean bHideLicensetype = Controllers.get().settings.getBool(ESetting.FeatureHideLicenseType);	
		

		String buildDate = Utils.getBuildDate() + " (SDK " + Utils.getBuildPlatform() + ")";
				
		String buildInfo = "";
		String date = "";

		String tAppName = Utils.getLongApplicationName();
		// When the license type is hidden the row is just the long app name; otherwise the license
		// type string follows it in parentheses.
		String licensedVersion =tAppName + (bHideLicensetype ? ""
										:" ("+ LicenseUtil.getAppBaseLicenseType().getLicenseTypeString() + ")");
					
		// With simple version info on, buildInfo and date stay empty strings.
		if (!Controllers.get().settings.getBool(ESetting.FeatureSimpleVersionInfo)) 
		{
				buildInfo = Utils.isDebug() ? getActivity().getString(com.google.android.gms.R.string.tAboutDebug) : getActivity().getString(com.google.android.gms.R.string.tAboutRelease);
				date = buildDate;
		}
		
		// The full version follows the version label; the debug or release word is added only when
		// simple version info is off.
		String gitInfo = LocalString.getStr(com.google.android.gms.R.string.tAboutVersion) + " " + Utils.getFullVersion() +
							(Controllers.get().settings.getBool(ESetting.FeatureSimpleVersionInfo) ? "" : (' '+ buildInfo));
			
		mData.add(new AboutText(licensedVersion));
		
		// Added even when empty, so a blank row still takes this position.
		mData.add(new AboutText(date));
		mData.add(new AboutText(gitInfo));

		String copyrightText = LocalString.getStr(com.google.android.gms.R.string.tCopyright) + ' ' +
				LocalString.getStr(com.google.android.gms.R.string.tAboutCopyrightDate) + ' ' +
				Utils.getLongVendorName() +
				' ' + getActivity().getString(com.google.android.gms.R.string.tAboutAllRights);
		// Later checks overwrite earlier ones: the licensors key wins over the feature flag, which
		// wins over the blanking below, which wins over the default text.
		if(shouldShow(keyCounterPath))
		{
			copyrightText = "";
		}
		// check Genband
		if(Controllers.get().settings.getBool(ESetting.FeatureGenband))
		{
			copyrightText = LocalString.getStr(com.google.android.gms.R.string.tGenbandAboutCopyrightContent);
		}
		//check licensors
		if(shouldShow(keyCopyRightLicensors))
		{
      copyrightText = LocalString.getBrandedString(LocalString.getStr(com.google.android.gms.R.string.tBrandedAboutCopyrightContent));
		}

		if (!TextUtils.isEmpty(copyrightText)) {
			mData.add(new AboutText(copyrightText));
		}
		
		
		mAboutUrl1 = Controllers.get().settings.getStr(ESetting.AboutUrl1);
		// A null or blank setting adds no link row.
		if (mAboutUrl1 != null && !mAboutUrl1.trim().isEmpty()) {
			String label = getString(com.google.android.gms.R.string.tAboutUrl1Label);
			// A blank label resource makes the URL itself the visible text; onItemClick checks for
			// both forms.
			label = (label.trim().isEmpty()) ? mAboutUrl1 : label;
			String htmlFormat = "<html><a href=\"%s\">%s</a></html>";
			String html = String.format(htmlFormat, mAboutUrl1, label);
			// Html.fromHtml turns the anchor into a Spanned. Only link rows are built from one,
			// which lets onItemClick tell them apart.
			mData.add(new AboutText(Html.fromHtml(html)));
		}

		mAboutUrl2 = Controllers.get().settings.getStr(ESetting.AboutUrl2);
		if (mAboutUrl2 != null && !mAboutUrl2.trim().isEmpty()) {
			String label = getString(com.google.android.gms.R.string.tAboutUrl2Label);
			label = (label.trim().isEmpty()) ? mAboutUrl2 : label;
			String htmlFormat = "<html><a href=\"%s\">%s</a></html>";
			String html = String.format(htmlFormat, mAboutUrl2, label);
			mData.add(new AboutText(Html.fromHtml(html)));
		}


		if (Controllers.get().settings.getBool(ESetting.FeatureTsmTunnel))
      mData.add(new AboutText(LocalString.getStr(com.google.android.gms.R.string.tAbout_libTsc)));

		Map<IGuiKey, EGuiVisibility> guiVisibiliteMap = ClientConfig.get().getGuiVisibilities();
		IGuiKeyMap keyMap = ClientConfig.get().getGuiKeyMap();
		// Map.get returns null for a key with no entry, and null is not Hidden, so that case
		// counts as visible. Either preference being visible or switched on adds the codec notice.
		boolean wifiVisible = guiVisibiliteMap.get(keyMap.getGuiKey(com.google.android.gms.R.string.OPUSFB_Wifi_PrefKey)) != EGuiVisibility.Hidden || Controllers.get().settings.getBool(ESetting.OPUSFBWifi);
		boolean cellularVisible = guiVisibiliteMap.get(keyMap.getGuiKey(com.google.android.gms.R.string.OPUSFB_PrefKey)) != EGuiVisibility.Hidden || Controllers.get().settings.getBool(ESetting.OPUSFBCell);
		if(cellularVisible || wifiVisible)
			mData.add(new AboutText(LocalString.getStr(com.google.android.gms.R.string.tAbout_opusCodec)));

		mData.add(new AboutText(LocalString.getStr(com.google.android.gms.R.string.tAbout_libSrtp)));
		mData.add(new AboutText(LocalString.getStr(com.google.android.gms.R.string.tAbout_openSsl)));
		mData.add(new AboutText(LocalString.getStr(com.google.android.gms.R.string.tAbout_gsmCodec)));
		mData.add(new AboutText(LocalString.getStr(com.google.android.gms.R.string.tAbout_silkCodec)));
		mData.add(new AboutText(LocalString.getStr(com.google.android.gms.R.string.tAbout_WebRtc)));
		mData.add(new AboutText(LocalString.getStr(com.google.android.gms.R.string.tAbout_WebSocket)));


		if (shouldShow(keyCounterPath) || shouldShow(keyCobranding))
			mData.add(new AboutText(LocalString.getStr(com.google.android.gms.R.string.tAboutCounterPathCopyRights)));
	}
	
	/**
	 * Only acts when co-branding is Enabled and the view exists; the logo gets the same tint as
	 * the text.
	 */
	private void updateViews() 
	{
		IGuiKey coBranding = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CoBrandingLogo");		
		if(shouldShow(coBranding) && getView() != null)
		{
		    ImageView cobrandLogo = (ImageView) getView().findViewById(R.id.about_screen_co_brand_logo);
		    cobrandLogo.setImageResource(R.drawable.cobrand_logo2);
		    cobrandLogo.setColorFilter(mAboutTextColor);
		    cobrandLogo.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void clean()
	{		
	}

	@Override
	public AboutText getItemAt(int i) 
	{
		return mData.get(i);
	}

	@Override
	public int getItemsCount() 
	{
		// Guards against a null list and reports zero rows.
		return mData != null ? mData.size() : 0;
	}

	@Override
	public void onClick(View view) 
	{
		mDevModeCounter++;
		if (mDevModeCounter == 7)
		{
			ClientConfig.get().allowDevMode(true);
			Toast.makeText(getActivity(), "Dev mode ENABLED!", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.about_screen_layout, container, false);
		root.findViewById(R.id.screen_toolbar_left).setVisibility(View.GONE);
		mHandler = new Handler();
		mRecyclerView = (RecyclerView) root.findViewById(R.id.about_screen_list);
		mLogoImage = (ImageView) root.findViewById(R.id.about_screen_company_logo);
		mLayoutManager = new ScrollLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		mRecyclerView.setLayoutManager(mLayoutManager);
		// Settings are read through the running service's controller, so the service instance must
		// exist before this view is created.
		ISettingsCtrlActions events = BriaVoipService.Instance().GetController().getSettingsCtrl().getEvents();

    	mAboutTextColor = Coloring.get().decodeColor(events.getStr(ESetting.ColorAboutText));
		mAdapter = new AboutListAdapter(mRecyclerView, R.layout.about_text_item, mAboutTextColor);
		mAdapter.setOnItemClickListener(this);
		
		// Logos are tinted to the text color unless raw logo images are requested.
		if(!events.getBool(ESetting.UseRawLogoImages))
		{
			Drawable drawable = mLogoImage.getDrawable();
			drawable = Coloring.get().colorDrawable(drawable, mAboutTextColor);
			mLogoImage.setImageDrawable(drawable);
		}
		
		return root;
	}	
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Drops a scroll that is still pending so it cannot run after the fragment is destroyed.
		mHandler.removeCallbacks(mScroller);
	}

	@Override
	public void onItemClick(View view, int position)
	{
		// Position indexes mData directly, because the adapter reads rows in the same order
		// through getItemAt.
		AboutText item = mData.get(position);
		// Rows without a Spanned value are plain text and have no link to open.
		if (item.spanned == null) {
			return;
		}

		// The row shows the label, or the URL itself when the label resource is blank.
		if (String.valueOf(item.getSpanned()).equals(LocalString.getStr(com.google.android.gms.R.string.tAboutUrl1Label))
				|| String.valueOf(item.getSpanned()).equals(mAboutUrl1)) {
			startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mAboutUrl1)));
		}

		if (String.valueOf(item.getSpanned()).equals(LocalString.getStr(com.google.android.gms.R.string.tAboutUrl2Label))
				|| String.valueOf(item.getSpanned()).equals(mAboutUrl2)) {
			startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mAboutUrl2)));
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The 200 ms delay lets the list lay out before the smooth scroll starts.
		mHandler.postDelayed(mScroller, 200);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Clearing first stops rows from duplicating when onStart runs again after onStop.
		mData.clear();
		initData();
		updateViews();
		// The adapter pulls rows from this fragment through getItemAt and getItemsCount.
		mAdapter.setDataProvider(this);
		mRecyclerView.setAdapter(mAdapter);
		// Set before the scroll that onResume posts, so that scroll uses this speed.
		mLayoutManager.setSpeed(3000.0F);
		mLogoImage.setOnClickListener(this);
	}

	// Scrolls the list to its last item once, after the screen is resumed
	private Runnable mScroller = new Runnable()
	{
		@Override
		public void run()
		{
			if (!mAutoScrollStarted)
			{
				// initData always adds the version and fixed notice rows, so the last index is
				// never negative.
				mLayoutManager.smoothScrollToPosition(mRecyclerView, null, mData.size() - 1);
				mAutoScrollStarted = true;
			}
		}
	};

	/**
	 * True only for Enabled; a null visibility or any other value gives false, so the boxed result
	 * is never null.
	 */
	public Boolean shouldShow(IGuiKey key)
	{
    EGuiVisibility guiVisibility = ClientConfig.get().getGuiVisibility(key);
		return guiVisibility != null && guiVisibility == EGuiVisibility.Enabled;
	}
}
