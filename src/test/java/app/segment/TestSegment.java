/*
 * Opens a text dialog when its button is clicked and stores the returned text in a static field
 * the test reads. Both handlers are found by their annotations and called through
 * CallbackController.
 */
package app.segment;

import android.view.View;

import app.dialog.AlertDialogFragment;

import com.zensavan.shortcuthelper.R;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.FragmentCallback;
import com.zensavan.utilities.single.ClickCallback;

/** A screen with one button that asks for a text and keeps the answer. */
public class TestSegment extends Segment implements CallbackController.ArgsListener {
	static String answer;

	@Override
	protected void onViewCreated(View rootView) {
		// Registers the button so its clicks are routed to onButton.
		setDefaultClickListeners(R.id.button_cancel);
	}

	@ClickCallback(R.id.button_cancel)
	public boolean onButton(CallbackController controller) {
		new AlertDialogFragment().setEditText("42").setPositiveTitle("OK").show(manager.getFragmentManager(), "test_dialog");
		return true;
	}

	@FragmentCallback("b1a7129c-485a-4d19-916f-c4aa2cc3e356")
	public boolean onAnswer(CallbackController controller) {
		// Returning false leaves results from other dialogs to other handlers.
		if (!controller.hasName("test_dialog")) return false;
		answer = controller.getResultBundle().getString("edit_text");
		return true;
	}
}
