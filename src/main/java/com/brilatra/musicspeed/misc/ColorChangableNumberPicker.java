package com.brilatra.musicspeed.misc;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

/**
 * A NumberPicker whose selection dividers can take another colour.
 */
public class ColorChangableNumberPicker extends NumberPicker {

    public ColorChangableNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDividerColor(int color) {
        // NumberPicker draws its dividers from a private drawable and has no setter for it.
        try {
            Field field = NumberPicker.class.getDeclaredField("mSelectionDivider");
            field.setAccessible(true);
            field.set(this, new ColorDrawable(color));
            invalidate();
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Where the field is missing, the dividers keep the theme's colour.
        }
    }
}
