package com.vlonjatg.progressactivity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Stand-in for the ProgressActivity layout library: a plain RelativeLayout holding its children.
 */
public class ProgressActivity extends RelativeLayout {

    public ProgressActivity(Context context) {
        super(context);
    }

    public ProgressActivity(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
