/*
 * Shows a platform ProgressDialog with an optional title and message. newInstance stores them in
 * the arguments bundle, onCreate copies them into fields, and onCreateDialog applies only the ones
 * that are not null.
 */
package app.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

public class ProgressDialogFragment extends DialogFragment {
    private String message;
    private String title;

    public static ProgressDialogFragment newInstance(String title, String message) {
        ProgressDialogFragment newFragment = new ProgressDialogFragment();
        Bundle bundle = new Bundle();
        // Null values are left out of the bundle, so getString returns null later and the dialog
        // keeps its default.
        if (title != null)
            bundle.putString("title", title);
        if (message != null)
            bundle.putString("message", message);
        newFragment.setArguments(bundle);
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read without a null check, so the fragment must be made through
        // newInstance.
        Bundle arguments = getArguments();
        title = arguments.getString("title");
        message = arguments.getString("message");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog result = new ProgressDialog(getActivity());
        if (title != null) {
            result.setTitle(title);
        }
        if (message != null) {
            result.setMessage(message);
        }
        return result;
    }
}
