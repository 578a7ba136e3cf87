package com.lanvino.common.util;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * An application offered for cropping an image: its label, its icon and the intent that starts it.
 */
public class CropOption
{
    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;
}
