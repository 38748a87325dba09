/*
 * Drives a cold start under Robolectric with native graphics on a 360x640dp xhdpi screen. It
 * starts a YoutubeApiStandIn server on port 8765 from the JSON file, launches MainActivity through
 * MainScreenTest.launch, and pumps real and virtual time until the intro segment and its four-row
 * video list are ready. It then draws the decor view into a bitmap and takes the SegmentActivity
 * intent that MainActivity queued. The server is stopped in finally whatever the outcome.
 */
package com.zensavan.shortcuthelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.shortcuthelper.gallery.IntroHelpPage;
import com.zensavan.shortcuthelper.gallery.IntroSegment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.youtube.YoutubeApiStandIn;

/** Start command: the application, then MainActivity from its launcher intent; a screenshot of the first screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {
	@Test
	public void startShowsIntroScreen() throws Exception {
		YoutubeApiStandIn youtube = new YoutubeApiStandIn(8765, new File("stubs/standin/youtube/youtube-data.json"));
		youtube.start();
		try {
			MainActivity activity = MainScreenTest.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
			// Forty rounds of a 50 ms real sleep plus 100 ms of looper time give background
			// threads about 2 s of real time and the main looper 4 s of virtual time before the
			// intro is checked.
			for (int i = 0; i < 40; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			assertEquals(IntroSegment.class, MainScreenTest.sectionClass(activity));
			TextView intro = activity.findViewById(R.id.text_helpMessage);
			assertEquals(activity.getString(R.string.IntroSegment_mainText), intro.getText().toString());
			assertTrue(activity.findViewById(R.id.menu_collection).isShown());
			// The header and all three videos, one of them without like and comment counts.
			RecyclerView videos = activity.findViewById(R.id.recycleView);
			// Up to 200 rounds, about 10 s of real sleep; the loop ends as soon as the count is 4,
			// and a timeout surfaces as a count mismatch in the assertion below.
			for (int i = 0; i < 200 && videos.getAdapter().getItemCount() != 4; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			assertEquals(4, videos.getAdapter().getItemCount());

			View decor = activity.getWindow().getDecorView();
			// createBitmap throws on a zero width or height, so this relies on the decor having
			// been laid out by the launch and the idling above.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			// mkdirs returns false when target already exists; the result is ignored so repeated
			// runs still write the file.
			new File("target").mkdirs();
			try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
				// The quality argument 100 has no effect for PNG, which is lossless.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}

			// First run: the help page opens in SegmentActivity.
			Intent help = shadowOf(activity).getNextStartedActivity();
			// The queued intent is replayed into a new SegmentActivity, and the 500 ms idle lets
			// its section attach before sectionClass reads it.
			Activity helpScreen = Robolectric.buildActivity(SegmentActivity.class, help).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(IntroHelpPage.class, MainScreenTest.sectionClass(helpScreen));
		} finally {
			// Stopped in finally so a failed assertion doesn't leave the server holding port 8765.
			youtube.stop();
		}
	}
}
