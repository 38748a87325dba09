/*
 * Shows a date picker and a time picker on two tabs of one dialog and reports the chosen moment
 * through the host's callback controller. A single Date field carries the value: onCreate seeds it
 * from the "init_date" argument, the current time or saved state, setupViews pushes it into the
 * pickers, and syncDateFromPickers reads it back before an apply dispatch or a state save. Apply
 * dispatches the time in milliseconds, clear dispatches a separate event with no time, and cancel
 * only dismisses. onCreate must run before onCreateView, because setupViews reads date.
 */
package app.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TabHost;
import android.widget.TimePicker;

import com.zensavan.utilities.single.Single;

import java.util.Date;

import app.resources.LayoutIds;
import app.resources.ViewIds;

public class DateTimePickerDialog extends DialogFragment implements View.OnClickListener {
    private Single host = Single.instance;
    private TimePicker timePicker;
    private DatePicker datePicker;
    private Date date;

    /**
     * Copies each picker value into date through the Date setters; the year is stored as picker
     * year minus 1900, matching the plus 1900 in setupViews, while seconds and milliseconds keep
     * whatever date already had.
     */
    private void syncDateFromPickers() {
        date.setHours(timePicker.getCurrentHour());
        date.setMinutes(timePicker.getCurrentMinute());
        date.setYear(datePicker.getYear() - 1900);
        date.setMonth(datePicker.getMonth());
        date.setDate(datePicker.getDayOfMonth());
    }

    private void setupViews(View root) {
        final TabHost tabHost = root.findViewById(ViewIds.tabHost);
        tabHost.setup();
        TabHost.TabSpec dateSpec = tabHost.newTabSpec("tag1");
        dateSpec.setContent(ViewIds.dataPicker);
        dateSpec.setIndicator("Date");
        tabHost.addTab(dateSpec);

        TabHost.TabSpec time = tabHost.newTabSpec("tag2");
        time.setContent(ViewIds.timePicker);
        time.setIndicator("Time");
        tabHost.addTab(time);

        tabHost.setCurrentTab(0);
        datePicker = (DatePicker) root.findViewById(ViewIds.dataPicker);
        timePicker = (TimePicker) root.findViewById(ViewIds.timePicker);

        root.findViewById(ViewIds.button_cancel).setOnClickListener(this);
        root.findViewById(ViewIds.button_apply).setOnClickListener(this);
        View clearView = root.findViewById(ViewIds.button_clear);
        clearView.setOnClickListener(this);
        // The pickers start from date, which onCreate has already filled in.
        timePicker.setCurrentHour(date.getHours());
        timePicker.setCurrentMinute(date.getMinutes());
        datePicker.updateDate(date.getYear() + 1900, date.getMonth(), date.getDate());

        // The clear button is shown only when an initial date argument other than -1 was given, so
        // -1 acts as the marker for no date.
        if (getArguments() == null || getArguments().getLong("init_date", -1) == -1) {
            clearView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.button_apply) {
            syncDateFromPickers();
            // The chosen moment goes out as milliseconds through withTime.
            host.getCallbackController(getFragmentManager()).withName(getTag()).withTime(date.getTime())
                    .dispatch("cfbef4a4-cf67-4d9c-9755-7f303ac85996");
            dismiss();
        } else if (v.getId() == ViewIds.button_clear) {
            host.getCallbackController(getFragmentManager()).withName(getTag())
                    .dispatch("a97ae6ea-7249-4503-8708-93d167cb89bb");
            dismiss();
        } else if (v.getId() == ViewIds.button_cancel) {
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // On a fresh start date is the current time, or the "init_date" argument with its seconds
        // zeroed.
        if (savedInstanceState == null) {
            date = new Date();
            if (getArguments() != null) {
                long dateTime = getArguments().getLong("init_date", -1);
                if (dateTime != -1) {
                    date = new Date(dateTime);
                    date.setSeconds(0);
                }
            }
        } else {
            // Restores from the key written by onSaveInstanceState, which holds the picker values
            // rather than the original argument.
            date = new Date(savedInstanceState.getLong("init_date"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(LayoutIds.util_dialog_time_picker, container, false);
        setupViews(result);
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pickers are read first, so edits that were not yet applied are what the restored
        // dialog shows.
        syncDateFromPickers();
        outState.putLong("init_date", date.getTime());
    }

    /**
     * Creates the arguments bundle on first use, so a caller can put "init_date" before the dialog
     * is shown.
     */
    public Bundle ensureArguments() {
        Bundle result = getArguments();
        if (result == null) {
            result = new Bundle();
            setArguments(result);
        }
        return result;
    }
}
