/*
 * Keeps one shared instance that fetches drawables by resource id through the app-wide Single
 * utils.
 */
package eu.janmuller.android.simplecropimage;

import android.graphics.drawable.Drawable;

import com.zensavan.utilities.single.Single;

/**
 * Loads the crop overlay's handle drawables through the app's utils.
 */
class Drawables {
    static final Drawables instance = new Drawables();

    Drawable load(int drawableId) {
        return Single.instance.utils.getDrawable(drawableId);
    }
}
