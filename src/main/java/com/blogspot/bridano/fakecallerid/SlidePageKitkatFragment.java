/*
 * Supplies one pager page by inflating a fixed preview layout; the fragment keeps no state.
 */
package com.blogspot.bridano.fakecallerid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.smartools.fakecallerid.R;

/**
 * Pager page that previews the Kitkat call screen.
 */
public class SlidePageKitkatFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // False leaves attaching to the pager, which adds the returned view itself.
        return inflater.inflate(R.layout.slide_page_kitkat, container, false);
    }
}
