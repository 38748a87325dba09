/*
 * Shows one screen of informational text: newInstance puts the text's string resource id in the
 * builder's parameters under "main_text", and setRootView reads it back into the text view.
 */
package com.zensavan.shortcuthelper.ui.xor;

import android.view.View;
import android.widget.TextView;

import com.zensavan.shortcuthelper.R;

import app.segment.FragmentBuilder;
import app.segment.Segment;

public class SegmentInfoFragment extends Segment {

    public static FragmentBuilder newInstance(int mainTextId) {
        FragmentBuilder result = new FragmentBuilder();
        result.setTag("SegmentInfo");
        result.setSegmentClass(SegmentInfoFragment.class);
        result.setMainSegmentName("SegmentInfo");
        result.setRootLayoutId(R.layout.segment_info);
        result.getParameters().putInt("main_text", mainTextId);

        return result;
    }

    @Override
    protected void setRootView(View view) {
        super.setRootView(view);

        int mainTextId = arguments.getInt("main_text");
        // An id of 0, which getInt also returns when the key is absent, leaves the layout's own
        // text unchanged.
        if (mainTextId != 0) {
            TextView textView = findView(R.id.text_info);
            textView.setText(host.getString(mainTextId));
        }
    }
}
