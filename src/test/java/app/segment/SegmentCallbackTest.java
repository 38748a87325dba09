/*
 * Checks that a segment hosted in SegmentActivity still gets its click and dialog-result callbacks
 * after the activity pauses and resumes. The test starts the activity with a FragmentBuilder
 * naming TestSegment and cycles pause and resume. It then clicks the segment's button to open the
 * text dialog, confirms it, and checks the answer TestSegment stored.
 */
package app.segment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.SegmentActivity;
import com.zensavan.utilities.single.Single;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SegmentCallbackTest {
	@Test
	public void segmentGetsClickAndDialogResultAfterPauseAndResume() {
		// The static field is reset because it keeps its value across tests.
		TestSegment.answer = null;
		FragmentBuilder builder = new FragmentBuilder();
		builder.setTag("TestSegment");
		builder.setSegmentClass(TestSegment.class);
		builder.setMainSegmentName("test");
		builder.setRootLayoutId(R.layout.util_dialog_progress_task);
		Intent intent = new Intent(Single.instance.context, SegmentActivity.class).putExtra("segment_builder", builder);
		ActivityController<SegmentActivity> controller = Robolectric.buildActivity(SegmentActivity.class, intent).setup();
		// Running the queued main-looper work attaches the segment before the pause.
		shadowOf(Looper.getMainLooper()).idle();
		// A pause must not unsubscribe the segment: its handlers still answer after resume.
		controller.pause().resume();

		SegmentActivity activity = controller.get();
		activity.findViewById(R.id.button_cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("test_dialog");
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("42", TestSegment.answer);
	}
}
