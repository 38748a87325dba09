/*
 * Drives the shortcut-message config screen through choosing an icon from the gallery. It opens
 * the icon popup and clicks the row titled with the from-gallery string. It then answers the
 * resulting ACTION_PICK with a generated red image and accepts the crop screen. The static helpers
 * are shared with the other gallery and collection tests, so their order matters. A picker must be
 * registered before the UI starts a pick, and pickImageAndCrop expects that pick to be the next
 * activity started for result.
 */
package com.zensavan.shortcuthelper.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zensavan.shortcuthelper.MainActivity;
import com.zensavan.shortcuthelper.R;
import com.zensavan.utilities.single.Single;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconChooserCropTest {
    /**
     * Alternates advancing the main looper's clock by 100 ms with a real 20 ms sleep, so delayed
     * UI work and work finishing on other threads both get a chance to land. For example, rounds=5
     * covers 500 ms of looper time. Callers use larger counts after steps that decode or write
     * files.
     */
    static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Lets an activity of the given package answer the intent. */
    public static void registerPicker(Activity activity, String packageName, Intent intent) {
        // Builds a minimal ResolveInfo whose activity and application both carry the given
        // package, then registers it in the shadow package manager so a query for this intent
        // returns it.
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = packageName;
        picker.activityInfo.name = packageName + ".Pick";
        picker.activityInfo.applicationInfo = new ApplicationInfo();
        picker.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, picker);
    }

    static void registerImagePicker(Activity activity) {
        registerPicker(activity, "org.example.gallery", new Intent(Intent.ACTION_PICK).setType("image/*"));
    }

    /** Answers the pending ACTION_PICK with a 300x200 image file, then accepts the crop screen. */
    static void pickImageAndCrop(Activity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Takes the pending startActivityForResult call and fails at once if the UI started
        // something other than a pick.
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Every pixel of the 300x200 source is red, so whatever region the crop keeps still shows
        // red at its centre, which the icon assertion relies on.
        File image = new File(activity.getCacheDir(), "picked.png");
        Bitmap source = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the file URI as the result of the same request intent, then gives the crop
        // screen 20 rounds, 2 s of looper time, to load. Finding R.id.image confirms it opened
        // before accept is pressed.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        settle(20);
        assertNotNull(activity.findViewById(R.id.image));
        shadow.clickMenuItem(R.id.action_accept);
        settle(5);
    }

    @Test
    public void pickedImageIsCroppedIntoTheShortcutIcon() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        registerImagePicker(activity);
        // Opens the shortcut-message section through the activity's navigation handler, passing
        // the menu entry's view.
        activity.menuItemSelected(activity.findViewById(R.id.menu_shortcut_message));
        settle(5);

        ImageButton iconButton = activity.findViewById(R.id.imagebutton_icon);
        iconButton.performClick();
        // The icon button shows a popup window whose rows are scanned one by one. Only the row
        // whose main text equals the from-gallery label is clicked, which starts the pick
        // registered above.
        ViewGroup popup = (ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        String fromGallery = activity.getString(R.string.ConfigIntent_FromGallery);
        for (int i = 0; i < popup.getChildCount(); i++) {
            View row = popup.getChildAt(i);
            TextView title = row.findViewById(app.resources.ViewIds.text_main);
            if (title != null && fromGallery.contentEquals(title.getText())) row.performClick();
        }
        pickImageAndCrop(activity);

        // The button is looked up again after the crop. Its drawable must be a BitmapDrawable of
        // the square size from getIconSize(0), still red in the middle.
        iconButton = activity.findViewById(R.id.imagebutton_icon);
        Bitmap icon = ((BitmapDrawable) iconButton.getDrawable()).getBitmap();
        int size = Single.instance.utils.getIconSize(0);
        assertEquals(size, icon.getWidth());
        assertEquals(size, icon.getHeight());
        assertEquals(Color.RED, icon.getPixel(size / 2, size / 2));
    }
}
