// Stand-in for the MaterialChipsInput library (not served by any registry): only the members this app calls.
package com.pchmn.materialchips.util;

import android.content.res.Resources;

public class ViewUtil {
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
