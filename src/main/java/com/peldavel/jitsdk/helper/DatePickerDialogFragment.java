/*
 * Builds a date picker that opens on today's date unless the arguments Year, Month and Day
 * override it. The chosen date goes to the listener passed in or, failing that, to the target
 * fragment.
 */
package com.peldavel.jitsdk.helper;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Date picker dialog; the start date comes from the arguments Year, Month, Day.
 */
public class DatePickerDialogFragment extends DialogFragment {

    private DatePickerDialog.OnDateSetListener listener;

    /**
     * The system recreates the fragment through this constructor, with no listener; onCreateDialog
     * then falls back to the target fragment.
     */
    public DatePickerDialogFragment() {
    }

    public DatePickerDialogFragment(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Month follows Calendar, counting from 0 for January, both here and in the Month
        // argument.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);
        if (getArguments() != null) {
            year = getArguments().getInt("Year", year);
            month = getArguments().getInt("Month", month);
            day = getArguments().getInt("Day", day);
        }
        if (listener == null && getTargetFragment() instanceof DatePickerDialog.OnDateSetListener) {
            listener = (DatePickerDialog.OnDateSetListener) getTargetFragment();
        }
        return new DatePickerDialog(getActivity(), listener, year, month, day);
    }
}
