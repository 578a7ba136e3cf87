/*
 * Keeps one process-wide color scheme in static fields and hands out drawables tinted to it. init
 * stores the Resources and settings controller and calls reinitColors, which reads the recoloring
 * flag and the foreground-color setting and derives the other colors from them. init must run
 * before getDrawable or getColoredTextColor, since both use the stored Resources. With recoloring
 * off, getDrawable returns the plain resource; with it on, _createDrawable builds a recolored
 * drawable per id, and its state-list and layer cases call getDrawable again for their parts.
 * onDestroy drops both references, after which reinitColors throws until init runs again.
 */
package com.lanvino.voip.ui;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

public class ColorHelper
{
	// log
	private final static String LOG_TAG = "ColorHelper";


	// external objects
	private static			Resources					smRes;
	private static			ISettingsUiCtrlActions		smSettingsUiCtrl;


	/**
	 * Copy of the FeatureDoRecoloringInRuntime setting, refreshed on each reinitColors and read
	 * through isRecoloringNeeded.
	 */
	static boolean smbDoRecoloringInRuntime = false;

	// colors
	static private int smPrimaryColor;
	/**
	 * Tint for the dialpad digit layers and selected tab icons: opaque white when the Utils check
	 * in reinitColors is true, otherwise the primary color.
	 */
	static private int smDialpadBtnsAndTabsFrgColor;
	static private int smDialpadEditBoxTextColor;

	static private int smTextGrayColor;
	static private int smPressedStateColor;
	static private int smSemiTransparentColoredAreaColor;
	static private int smInvertedBtnNormalStateColor;

	private static int smColoredTextColor;

	// dimmed button colors
	private static int smDimmedButtonNormalColor;//see @color/bntBkgDimmedNormalColor_ComLogDetails



	// todo: color_scheme
	// does it need cleanup, deallocations etc, to avoid memory leaks?
	// i.e. deallocate some arrays in onDestroy
	public static void onDestroy()
	{
		// After this, reinitColors throws, and getDrawable fails on the null Resources until init
		// is called again.
		smRes = null;
		smSettingsUiCtrl = null;
	}

	public static void init( Resources res, ISettingsUiCtrlActions settingsUiCtrl ) {
		// Both arguments are required; a null one throws before any static field is changed.
		if (res == null || settingsUiCtrl == null)
			throw new RuntimeException("res="+res+" settingsUiCtrl="+settingsUiCtrl);

		smRes = res;
		smSettingsUiCtrl = settingsUiCtrl;

		reinitColors();
	}
	
	/**
	 * Can be called again after init to pick up changed settings; it only updates the stored
	 * colors and leaves drawables already returned as they were built.
	 */
	public static void reinitColors(){
		if (smRes == null || smSettingsUiCtrl == null)
			throw new RuntimeException("smRes="+smRes+" smSettingsUiCtrl="+smSettingsUiCtrl);

		smbDoRecoloringInRuntime = smSettingsUiCtrl.getBool(ESetting.FeatureDoRecoloringInRuntime);

		// The setting is stored as a string and parsed to an ARGB int here; the color picker
		// activity writes it back as a hex string.
		int phoneColor = ColorPickerPreference.convertToColorInt( smSettingsUiCtrl.getStr(ESetting.PhoneForegroundColor) );
		smPrimaryColor = phoneColor;
		smDialpadBtnsAndTabsFrgColor = ( Utils.isGenbandAny() ?
				0xffffffff
				:
				smPrimaryColor
		);

		smDialpadEditBoxTextColor = (
				Utils.isGenbandAny() ?
						0xffffffff
						:
						smRes.getColor(R.color.textGreenish)
		);


		// Same RGB as the primary color with a fixed alpha: primary 0xFF3366CC gives 0x803366CC
		// here and on the next line (alpha 128, about half), and 0xC03366CC for the inverted
		// normal state (alpha 192, three quarters).
		smPressedStateColor = Color.argb( 128, Color.red(smPrimaryColor), Color.green(smPrimaryColor), Color.blue(smPrimaryColor) );
		smSemiTransparentColoredAreaColor = Color.argb( 128, Color.red(smPrimaryColor), Color.green(smPrimaryColor), Color.blue(smPrimaryColor) );
		smInvertedBtnNormalStateColor = Color.argb( 192, Color.red(smPrimaryColor), Color.green(smPrimaryColor), Color.blue(smPrimaryColor) );

		smTextGrayColor = smRes.getColor(R.color.neutralDimmedTextColor);

		smDimmedButtonNormalColor = smRes.getColor(R.color.bntBkgDimmedNormalColor_ComLogDetails);



		// Copy of the primary color, returned by getColoredTextColor only while recoloring is on.
		smColoredTextColor = getPrimaryColor();
	}

	public static boolean isRecoloringNeeded()
	{
		return smbDoRecoloringInRuntime;
	}

	/**
	 * Composite cases in _createDrawable call back through here, so each part they request gets
	 * the same recolor-or-plain treatment as a direct call.
	 */
	public static Drawable getDrawable( int drawableId )
	{
		return _createDrawable( drawableId );
	}

	@SuppressWarnings("deprecation")
	private static Drawable _createDrawable( int drawableId )
	{
		Drawable dr = null;
		// With recoloring off, any id, listed below or not, comes straight from the resources.
		if ( !isRecoloringNeeded() ) {
			dr = smRes.getDrawable( drawableId );
		}
		else
		{
			switch ( drawableId )
			{
				case R.drawable.inverted_btn_bkg_pressed:
				{
					GradientDrawable gd = (GradientDrawable)smRes.getDrawable( R.drawable.inverted_btn_bkg_pressed );
					// mutate() gives this drawable its own state, so setColor below does not
					// change other drawables loaded from the same resource.
					gd.mutate();
					gd.setColor( getPrimaryColor() );
					dr = gd;
				}
				break;
				case R.drawable.inverted_btn_bkg_normal:
				{
					GradientDrawable gd = (GradientDrawable)smRes.getDrawable( R.drawable.inverted_btn_bkg_normal );
					gd.mutate();
					gd.setColor( getInvertedBtnNormalStateColor() );
					dr = gd;
				}
				break;
				case R.drawable.inverted_btn_bkg_focused:
				{
					GradientDrawable gd = (GradientDrawable)smRes.getDrawable( R.drawable.inverted_btn_bkg_focused );
					gd.mutate();
					// Stroke width is 2 dp turned into pixels and rounded: at density 1.5 that is
					// round(3.0) = 3 px.
					gd.setStroke( Math.round( 2 * smRes.getDisplayMetrics().density ), getPrimaryColor() );
					gd.setColor( getInvertedBtnNormalStateColor() );
					dr = gd;
				}
				break;
				case R.drawable.inverted_btn_bkg:
				{
					// StateListDrawable uses the first entry that matches, so pressed wins over
					// focused, and the empty state set, which matches everything, has to be added
					// last.
					StateListDrawable sld = new StateListDrawable();
					sld.addState( new int[] {android.R.attr.state_pressed}, 	getDrawable(R.drawable.inverted_btn_bkg_pressed) );
					sld.addState( new int[] {android.R.attr.state_focused},		getDrawable(R.drawable.inverted_btn_bkg_focused) );
					sld.addState( new int[] {}, 								getDrawable(R.drawable.inverted_btn_bkg_normal) );
					dr = sld;
				}
				break;

				// The three spinner images are tinted with the primary color by RecoloringHelper
				// in SRC_ATOP mode.
				case R.drawable.spinner:
				case R.drawable.spinner_pressed:
				case R.drawable.spinner_focused:
					dr = RecoloringHelper.recolorResNinePatchDrawable3( smRes, drawableId, getPrimaryColor(), PorterDuff.Mode.SRC_ATOP );
					break;


				case R.drawable.btn_bkg_focused:
				{
					GradientDrawable gd = (GradientDrawable)smRes.getDrawable( R.drawable.btn_bkg_focused );
					gd.mutate();
					// Here the width is 1 dp: at density 1.5, round(1.5) = 2 px.
					gd.setStroke( Math.round( 1 * smRes.getDisplayMetrics().density ), getPrimaryColor() );
					dr = gd;
				}
				break;
				case R.drawable.btn_bkg_pressed:
				{
					GradientDrawable gd = (GradientDrawable)smRes.getDrawable( R.drawable.btn_bkg_pressed );
					gd.mutate();
					gd.setColor( smPressedStateColor );
					dr = gd;
				}
				break;
				case R.drawable.btn_bkg:
				{
					StateListDrawable sld = new StateListDrawable();
					sld.addState( new int[] {android.R.attr.state_pressed},	getDrawable(R.drawable.btn_bkg_pressed) );
					sld.addState( new int[] {android.R.attr.state_focused},	getDrawable(R.drawable.btn_bkg_focused) );
					// The normal state comes straight from the resources, so only the pressed and
					// focused states carry the scheme color.
					sld.addState( new int[] {},													smRes.getDrawable(R.drawable.btn_bkg_normal) );
					dr = sld;
				}
				break;

				case R.drawable.btn_dialpad_0:
				case R.drawable.btn_dialpad_1:
				case R.drawable.btn_dialpad_2:
				case R.drawable.btn_dialpad_3:
				case R.drawable.btn_dialpad_4:
				case R.drawable.btn_dialpad_5:
				case R.drawable.btn_dialpad_6:
				case R.drawable.btn_dialpad_7:
				case R.drawable.btn_dialpad_8:
				case R.drawable.btn_dialpad_9:
				{
					int layerId;
					// Maps each digit drawable to the id of its color layer so only that layer is
					// tinted; the default branch is not reached because the outer cases admit only
					// the ten digit ids.
					switch ( drawableId )
					{
						case R.drawable.btn_dialpad_0:	layerId = R.id.btn_dialpad_0_color; break;
						case R.drawable.btn_dialpad_1:	layerId = R.id.btn_dialpad_1_color; break;
						case R.drawable.btn_dialpad_2:	layerId = R.id.btn_dialpad_2_color; break;
						case R.drawable.btn_dialpad_3:	layerId = R.id.btn_dialpad_3_color; break;
						case R.drawable.btn_dialpad_4:	layerId = R.id.btn_dialpad_4_color; break;
						case R.drawable.btn_dialpad_5:	layerId = R.id.btn_dialpad_5_color; break;
						case R.drawable.btn_dialpad_6:	layerId = R.id.btn_dialpad_6_color; break;
						case R.drawable.btn_dialpad_7:	layerId = R.id.btn_dialpad_7_color; break;
						case R.drawable.btn_dialpad_8:	layerId = R.id.btn_dialpad_8_color; break;
						case R.drawable.btn_dialpad_9:	layerId = R.id.btn_dialpad_9_color; break;
						default:layerId = 0; break;
					}
					dr = RecoloringHelper.recolorResLayerDrawable( smRes, drawableId, layerId, smDialpadBtnsAndTabsFrgColor, PorterDuff.Mode.SRC_ATOP );
				}
				break;

				case R.drawable.tab_icon_phone_selected:
				case R.drawable.tab_icon_im_selected:
				case R.drawable.tab_icon_call_log_selected:
				case R.drawable.tab_icon_contacts_selected:
				case R.drawable.tab_icon_more_selected:
				{
					// Selected tab icons get the same tint as the dialpad digit layers.
					dr = RecoloringHelper.recolorResBitmapDrawable3( smRes, drawableId, smDialpadBtnsAndTabsFrgColor, PorterDuff.Mode.SRC_ATOP );
				}
				break;

				case R.drawable.list_item_bkg_pressed:
				{
					GradientDrawable gd = (GradientDrawable)smRes.getDrawable( R.drawable.list_item_bkg_pressed );
					gd.mutate();
					gd.setColor( smPressedStateColor );
					dr = gd;
				}
				break;
				case R.drawable.list_item_bkg_focused:
				{
					GradientDrawable gd = (GradientDrawable)smRes.getDrawable( R.drawable.btn_bkg_focused );
					gd.mutate();
					gd.setStroke( Math.round( 2 * smRes.getDisplayMetrics().density ), getPrimaryColor() );
					dr = gd;
				}
				break;
				case R.drawable.list_item_bkg_2:
				{
					StateListDrawable sld = new StateListDrawable();
					sld.addState( new int[] {android.R.attr.state_pressed},	getDrawable(R.drawable.list_item_bkg_pressed) );
					sld.addState( new int[] {android.R.attr.state_focused},	getDrawable(R.drawable.list_item_bkg_focused) );
					sld.addState( new int[] {},								smRes.getDrawable(R.drawable.list_item_bkg_normal) );
					dr = sld;
				}
				break;

				case R.drawable.icon_statistics:
				{
					dr = RecoloringHelper.recolorResBitmapDrawable3( smRes, drawableId, getPrimaryColor(), PorterDuff.Mode.SRC_ATOP );
				}
				break;
				case R.drawable.tab_bkg_right_2:
				case R.drawable.tab_bkg_left_2:
				{
					dr = RecoloringHelper.simpleRecolorDrawable( smRes, drawableId, smPrimaryColor, PorterDuff.Mode.SRC_ATOP );
				}
				break;

				case R.drawable.btn_add_account:
				case R.drawable.accounts:
				{
					dr = RecoloringHelper.recolorResBitmapDrawable( smRes, drawableId, getPrimaryColor(), PorterDuff.Mode.SRC_ATOP );
					break;
				}

				case R.drawable.btn_bkg_dimmed__comm_log_details:
				{
					StateListDrawable sld = new StateListDrawable();
					sld.addState( new int[] {android.R.attr.state_pressed},	getDrawable(R.drawable.btn_bkg_pressed) );
					// Pressed reuses the plain button's pressed drawable; focused is built by the
					// next case, an outline over the dimmed fill.
					sld.addState( new int[] {android.R.attr.state_focused},	getDrawable(R.drawable.btn_bkg_dimmed_focused__comm_log_details_xml) );
					sld.addState( new int[] {},								smRes.getDrawable(R.drawable.btn_bkg_dimmed_normal__comm_log_details) );
					dr = sld;
				}
				break;
				case R.drawable.btn_bkg_dimmed_focused__comm_log_details_xml:
				{
					GradientDrawable gd = (GradientDrawable)smRes.getDrawable( R.drawable.btn_bkg_focused );
					gd.mutate();
					// Fill is the dimmed resource color read in reinitColors, under a 2 dp
					// primary-colored stroke.
					gd.setColor( smDimmedButtonNormalColor );
					gd.setStroke( Math.round( 2 * smRes.getDisplayMetrics().density ), getPrimaryColor() );
					dr = gd;
				}
				break;

				// The normal state is the recolored spinner image; pressed and focused each stack
				// a button background under that image through the next two cases.
				case R.drawable.spinner_bkg:
				{
					StateListDrawable sld = new StateListDrawable();
					sld.addState( new int[] {android.R.attr.state_pressed}, 	getDrawable(R.drawable.spinner_bkg_pressed_2) );
					sld.addState( new int[] {android.R.attr.state_focused},		getDrawable(R.drawable.spinner_bkg_focused_2) );
					sld.addState( new int[] {}, 								getDrawable(R.drawable.spinner) );
					dr = sld;
				}
				break;
				case R.drawable.spinner_bkg_pressed_2:
				{
					// Layer 0 is drawn first, so the button background sits beneath the spinner
					// image.
					Drawable[] layers = new Drawable[2];
					layers[0] = getDrawable( R.drawable.btn_bkg_pressed );
					layers[1] = getDrawable( R.drawable.spinner );
					LayerDrawable ld = new LayerDrawable(layers);
					dr = ld;
				}
				break;
				case R.drawable.spinner_bkg_focused_2:
				{
					Drawable[] layers = new Drawable[2];
					layers[0] = getDrawable( R.drawable.btn_bkg_focused );
					layers[1] = getDrawable( R.drawable.spinner );
					LayerDrawable ld = new LayerDrawable(layers);
					dr = ld;
				}
				break;

				// Unknown ids leave dr null, so this log is followed by the exception below.
				default:
				{
					Log.e( LOG_TAG, "unexpected drawableId" );
				}
				break;


			}


			// In recoloring mode a null result throws instead of being returned, so any id passed
			// while recoloring is on needs a case above.
			if ( dr == null )
			{
				throw new RuntimeException( "not handled: drawableId==" + drawableId );
			}
		}
		return dr;
	}

	public static int getPrimaryColor() { return smPrimaryColor; }
	public static int getDialpadEditBoxTextColor() { return smDialpadEditBoxTextColor; }
	public static int getTextGrayColor() { return smTextGrayColor; }
	public static int getSemitTransparentAreaColor() { return smSemiTransparentColoredAreaColor; }
	public static int getInvertedBtnNormalStateColor() { return smInvertedBtnNormalStateColor; }
	/**
	 * With recoloring off the color is read from the resources on each call; with it on, it is the
	 * stored copy of the primary color.
	 */
	public static int getColoredTextColor()
	{
		int ret;
		if ( !isRecoloringNeeded() )
			ret = smRes.getColor( R.color.coloredTextColor );
		else
			ret = smColoredTextColor;
		return ret;
	}
}
