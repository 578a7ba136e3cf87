package com.lanvino.voip.ui.settings.about;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.customelements.internal.RemoteBitmapUtils;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.lists.recycler.ISimpleDataProvider;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager;
import com.lanvino.common.uireusable.adapters.AboutListAdapter;
import com.lanvino.common.uireusable.datatypes.AboutText;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.solmetro.gd.R;

import java.util.LinkedList;
import java.util.List;

public class AboutScreen extends BaseScreen implements View.OnClickListener,
        ISimpleDataProvider<AboutText>, OnRecyclerItemClickListener {

    @Inject(id = R.id.about_screen_list, col = false)
    private RecyclerView mRecyclerView;
    /**
     * The injected logo is also colored with the About text color setting, and onStart loads its
     * image.
     */
    @Inject(id = R.id.about_screen_company_logo, fore = ESetting.ColorAboutText, tag = 0)
    private ImageView mLogoImage;
    private int mAboutTextColor;

    /**
     * Row list built once in the constructor and served to the adapter by index.
     */
    private List<AboutText> mData = new LinkedList<>();
    /**
     * Counts logo taps; it is never reset, so developer mode is turned on by the seventh tap only.
     */
    private int mDevModeCounter = 0;

    private String mAboutUrl1;
    private String mAboutUrl2;

    private ScrollLinearLayoutManager mLayoutManager;
    /**
     * Scrolls smoothly to the last row; the flag makes every later run do nothing, so the
     * auto-scroll happens once.
     */
    private Runnable mScroller = new Runnable() {

        @Override
        public void run() {
            if (!mAutoScrollStarted) {
                mLayoutManager.smoothScrollToPosition(mRecyclerView, null,
                        mData.size() - 1);
                mAutoScrollStarted = true;
            }
        }
    };
    private boolean mAutoScrollStarted;
    /**
     * Posts the delayed scroll; onDestroy removes a pending run so it cannot fire after the screen
     * is gone.
     */
    private Handler mHandler = new Handler();

    public AboutScreen(MainActivity aActivity) {
        super(aActivity);

        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new ScrollLinearLayoutManager(getMainActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The color is decoded before updateViews and the adapter, because both use it.
        String textColor = Controllers.get().settings.getStr(ESetting.ColorAboutText);
        mAboutTextColor = Coloring.get().decodeColor(textColor);

        // Rows and the logo view are prepared before the adapter is attached, so the first layout
        // already sees the full list.
        initData();
        updateViews();

        AboutListAdapter adapter = new AboutListAdapter(mRecyclerView,
                R.layout.about_text_item, mAboutTextColor);
        
        adapter.setOnItemClickListener(this);
        adapter.setDataProvider(this);
        
        mRecyclerView.setAdapter(adapter);
        // Sets the speed the layout manager uses for its smooth scrolls, such as the auto-scroll
        // to the last row.
        mLayoutManager.setSpeed(3000);

        mToolbarLeft.setTitle(com.google.android.gms.R.string.tAbout);
    }

    private void initData() {
        // The GUI keys are looked up by name once and read through shouldShow, which counts only
        // an Enabled visibility.
        IGuiKey copyRightsLicensors = ClientConfig.get().getGuiKeyMap()
                .getGuiKeyByName("AboutCopyRightsLicensors");

        IGuiKey counterPath = ClientConfig.get().getGuiKeyMap()
                .getGuiKeyByName("AboutCounterPathCopyRights");

        IGuiKey cobrand = ClientConfig.get().getGuiKeyMap()
                .getGuiKeyByName("CoBrandingLogo");


        // Long application name, plus the license type in parentheses unless the hide-license-type
        // setting is on.
        String version = Utils.getLongApplicationName()
                        + (Controllers.get().settings.getBool(ESetting.FeatureHideLicenseType) ?
                                "" :
                                        " (" + LicenseUtil.getAppBaseLicenseType().getLicenseTypeString() + ")");

        String buildStr = LocalString.getStr(com.google.android.gms.R.string.tAboutVersion) + " " + Utils.getFullVersion();
        String buildDateStr = "";
        // In simple version mode the build type label is left off and the date row stays an empty
        // string; it is still added below as the second row.
        if (! Controllers.get().settings.getBool(ESetting.FeatureSimpleVersionInfo)) {
            buildStr += " " + (Utils.isDebug()? LocalString.getStr(com.google.android.gms.R.string.tDebug) : LocalString.getStr(com.google.android.gms.R.string.tRelease));
            buildDateStr = Utils.getBuildDate() + " (SDK " + Utils.getBuildPlatform() +")";
        }
        mData.add(new AboutText(version));
        mData.add(new AboutText(buildDateStr));

        mData.add(new AboutText(buildStr));

        //AboutUrl1 Link
        mAboutUrl1 = Controllers.get().settings.getStr(ESetting.AboutUrl1);
        // A URL that is null or only whitespace adds no row; a blank label falls back to the URL
        // itself as the visible text.
        if (mAboutUrl1!= null && (!(mAboutUrl1.trim().isEmpty()))) {
            String aboutUrl1 = getMainActivity().getString(com.google.android.gms.R.string.tAboutUrl1Label);
            if((aboutUrl1 == null)||(aboutUrl1.trim().isEmpty())){
                aboutUrl1 = mAboutUrl1;
            }
            // The row shows the label as a link. Taps are resolved in onItemClick by comparing the
            // row text with the label strings or, for a blank label, the URL.
            String url = String.format("<html><a href=\"%s\">%s</a></html>", mAboutUrl1, aboutUrl1);            
            mData.add(new AboutText(Html.fromHtml(url)));
        }
        //AboutUrl2 Link
        mAboutUrl2 = Controllers.get().settings.getStr(ESetting.AboutUrl2);
        if (mAboutUrl2!= null && (!(mAboutUrl2.trim().isEmpty()))) {
            String aboutUrl2 = getMainActivity().getString(com.google.android.gms.R.string.tAboutUrl2Label);
            if((aboutUrl2 == null)||(aboutUrl2.trim().isEmpty())){
                aboutUrl2 = mAboutUrl2;
            }
            String url = String.format("<html><a href=\"%s\">%s</a></html>", mAboutUrl2, aboutUrl2);
            mData.add(new AboutText(Html.fromHtml(url)));
        }

        // Later checks override earlier ones: the default text, then cleared by the first key,
        // then the feature text, then the branded text when the licensors key is enabled.
        String copyrights = LocalString.getStr(com.google.android.gms.R.string.tCopyright) + " " + Utils.getLongVendorName() + " " + LocalString.getStr(com.google.android.gms.R.string.tAllRights);

        if(shouldShow(counterPath)){
            copyrights = "";
        }

        if(Controllers.get().settings.getBool(ESetting.FeatureGenband)){
            copyrights = LocalString.getStr(com.google.android.gms.R.string.tGenbandAboutCopyrightContent);
        }

        if(shouldShow(copyRightsLicensors)){
            copyrights = LocalString.getBrandedString(LocalString.getStr(com.google.android.gms.R.string.tBrandedAboutCopyrightContent));
        }
        
        if (!TextUtils.isEmpty(copyrights)) {
            mData.add(new AboutText(copyrights));
        }

        //Licences
        if(Controllers.get().settings.getBool(ESetting.FeatureTsmTunnel)){
            mData.add(new AboutText(LocalString.getStr(com.google.android.gms.R.string.tAbout_libTsc)));
        }

        IGuiKey obfFbWifi = ClientConfig.get().getGuiKeyMap().getGuiKey(com.google.android.gms.R.string.OPUSFB_Wifi_PrefKey);
        IGuiKey obfFbCell = ClientConfig.get().getGuiKeyMap().getGuiKey(com.google.android.gms.R.string.OPUSFB_PrefKey);

        // When the Wi-Fi control is hidden the stored setting decides; otherwise the feature
        // counts as on. For example, hidden with the setting false gives false.
        boolean fbOnForWifi = ClientConfig.get().getGuiVisibilities().get(obfFbWifi) == EGuiVisibility.Hidden ?
                Controllers.get().settings.getBool(ESetting.OPUSFBWifi) :
                        true;

        boolean fbOnForCell = ClientConfig.get().getGuiVisibilities().get(obfFbCell) == EGuiVisibility.Hidden ?
                Controllers.get().settings.getBool(ESetting.OPUSFBCell) :
                        true;

        // One true result is enough: a hidden Wi-Fi control with its setting off and a visible
        // cell control still add the codec row.
        if(fbOnForWifi || fbOnForCell){
            mData.add(new AboutText(LocalString.getStr(com.google.android.gms.R.string.tAbout_opusCodec)));
        }

        // These library notices are always added, in this order, after the optional rows.
        mData.add(new AboutText(LocalString.getStr(com.google.android.gms.R.string.tAbout_libSrtp)));
        mData.add(new AboutText(LocalString.getStr(com.google.android.gms.R.string.tAbout_openSsl)));
        mData.add(new AboutText(LocalString.getStr(com.google.android.gms.R.string.tAbout_gsmCodec)));
        mData.add(new AboutText(LocalString.getStr(com.google.android.gms.R.string.tAbout_silkCodec)));
        mData.add(new AboutText(LocalString.getStr(com.google.android.gms.R.string.tAbout_WebRtc)));
        mData.add(new AboutText(LocalString.getStr(com.google.android.gms.R.string.tAbout_WebSocket)));

        if(shouldShow(counterPath) || shouldShow(cobrand)){
            mData.add(new AboutText(LocalString.getStr(com.google.android.gms.R.string.tAboutCounterPathCopyRights)));      
        }
    }

    private void updateViews() {
        IGuiKey key = ClientConfig.get().getGuiKeyMap()
                .getGuiKeyByName("CoBrandingLogo");

        // The co-brand logo stays in its layout state unless the key is Enabled; then it gets its
        // image, the About text color tint and becomes visible.
        if(shouldShow(key)){
            ImageView brandedLogoImage = (ImageView) getScreenLayout().findViewById(R.id.about_screen_co_brand_logo);

            brandedLogoImage.setImageResource(R.drawable.cobrand_logo2);
            brandedLogoImage.setColorFilter(mAboutTextColor);
            brandedLogoImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void clean() {
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.about_screen_layout;
    }

    @Override
    public EScreen getScreen() {
        return EScreen.AboutScreen;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Settings;
    }

    /**
     * Each refresh posts the scroll 200 ms later; after the first run the flag makes later posts
     * do nothing.
     */
    @Override
    protected void onRefresh() {
        super.onRefresh();

        mHandler.postDelayed(mScroller, 200);
    }

    @Override
    public void onClick(View aV) {
        // Worked example: taps one to six only count, the seventh enables developer mode and shows
        // a toast, and later taps show nothing.
        mDevModeCounter++;
        if (mDevModeCounter == 7) {
            ClientConfig.get().allowDevMode(true);
            Toast.makeText(getMainActivity(), "Dev mode ENABLED!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mScroller);
    }

    /**
     * No screen state is saved or restored here, so nothing of the list or scroll state carries
     * over.
     */
    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState aScreenState) {

    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState aState) {

    }

    @Override
    public void onStart() {
        super.onStart();


        // Loads the runtime-branded logo for this setting, with the bundled company logo as the
        // fallback drawable.
        RemoteBitmapUtils.insertRuntimeBranded(mLogoImage, ESetting.RuntimeBrandingAboutLogo, R.drawable.company_logo);
        mLogoImage.setOnClickListener(this);
    }

    @Override
    public AboutText getItemAt(int index) {
        return mData.get(index);
    }

    @Override
    public int getItemsCount() {
        // An empty list gives 0; a null list also gives 0.
        return mData != null ? mData.size() : 0;
    }

    @Override
    public void onItemClick(View aTapped, int aIndex) {
        AboutText data =  mData.get(aIndex);

        // Rows without a spanned value are plain text and ignore taps.
        if(data.spanned != null){
            // The spanned text as a string is its visible link text, the label or, for a blank
            // label, the URL, so it is compared against both.
            if((String.valueOf(data.getSpanned())).equals(LocalString.getStr(com.google.android.gms.R.string.tAboutUrl1Label))
                    || (String.valueOf(data.getSpanned())).equals(mAboutUrl1)){
                Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mAboutUrl1));
                getMainActivity().startActivity(browserIntent);                
            }
            // Checked separately from the first link, so each row is matched against the second
            // label and URL as well.
            if((String.valueOf(data.getSpanned())).equals(LocalString.getStr(com.google.android.gms.R.string.tAboutUrl2Label))
                    || (String.valueOf(data.getSpanned())).equals(mAboutUrl2)){
                Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mAboutUrl2));
                getMainActivity().startActivity(browserIntent);                
            }
        }
    }

    /**
     * True only for an Enabled visibility; a null one or any other value gives false.
     */
    public Boolean shouldShow(IGuiKey key){
        EGuiVisibility vis = ClientConfig.get().getGuiVisibility(key);
        return vis != null && vis == EGuiVisibility.Enabled;
    }
}
