package com.tellalin.soundtouch.nuremberg.wear;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Row of the preset list (item_preset): the preset icon and its name.
 */
public class PresetListItemLayout extends LinearLayout {

    /**
     * The layout inflater calls this (Context, AttributeSet) constructor when it builds the row
     * from XML.
     */
    public PresetListItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
