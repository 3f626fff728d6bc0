package com.blogspot.bridano.answeringscreenics;

import com.blogspot.bridano.answeringscreenkitkat.InCallActivity;
import com.smartools.fakecallerid.R;

/**
 * ICS incoming call screen: the KitKat screen with the ICS look.
 */
public class CallActivity extends InCallActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.call_ics;
    }
}
