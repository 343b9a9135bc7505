package com.zaltefen.cyberscript.ui;

import android.content.Context;
import android.widget.Button;

/**
 * A plain Button for buttons built in code.
 */
public class AutoBgButton extends Button {
    /**
     * There is only a code constructor, so inflating this class from an XML layout would fail.
     */
    public AutoBgButton(Context context) {
        super(context);
        // Its image background has no padding of its own; the theme's would crowd out a small button's text.
        setPadding(0, 0, 0, 0);
    }
}
