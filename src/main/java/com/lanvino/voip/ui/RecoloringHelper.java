package com.lanvino.voip.ui;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * Recolors drawable resources (bitmaps, nine-patches, layer lists) with a color filter, for the
 * user's phone colors. Each call returns a mutated copy, so the shared resource stays as it is.
 */
class RecoloringHelper
{
	/** The drawable with the color filter set on it as a whole. */
	static Drawable simpleRecolorDrawable(Resources res, int drawableId, int color, PorterDuff.Mode mode)
	{
		Drawable dr = res.getDrawable(drawableId).mutate();
		dr.setColorFilter(color, mode);
		return dr;
	}

	static Drawable recolorResBitmapDrawable(Resources res, int drawableId, int color, PorterDuff.Mode mode)
	{
		return simpleRecolorDrawable(res, drawableId, color, mode);
	}

	static Drawable recolorResBitmapDrawable3(Resources res, int drawableId, int color, PorterDuff.Mode mode)
	{
		return simpleRecolorDrawable(res, drawableId, color, mode);
	}

	static Drawable recolorResNinePatchDrawable3(Resources res, int drawableId, int color, PorterDuff.Mode mode)
	{
		return simpleRecolorDrawable(res, drawableId, color, mode);
	}

	/** The layer list with only the layer layerId recolored; without that layer it is returned as it is. */
	static Drawable recolorResLayerDrawable(Resources res, int drawableId, int layerId, int color, PorterDuff.Mode mode)
	{
		Drawable dr = res.getDrawable(drawableId).mutate();
		if (dr instanceof LayerDrawable) {
			Drawable layer = ((LayerDrawable) dr).findDrawableByLayerId(layerId);
			if (layer != null)
				layer.mutate().setColorFilter(color, mode);
		}
		return dr;
	}
}
