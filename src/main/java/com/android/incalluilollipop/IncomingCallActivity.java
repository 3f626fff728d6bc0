package com.android.incalluilollipop;

import com.blogspot.bridano.answeringscreenkitkat.InCallActivity;
import com.smartools.fakecallerid.R;

/**
 * Lollipop incoming call screen: the KitKat screen with the Lollipop look.
 */
public class IncomingCallActivity extends InCallActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.incall_lollipop;
    }
}
