package com.gardalio.helper;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/** Date picker; arguments Year, Month (0-11), Day are the date shown first. */
public class DatePickerDialogFragment extends DialogFragment {

    private DatePickerDialog.OnDateSetListener mDateSetListener;

    public DatePickerDialogFragment() {
    }

    public DatePickerDialogFragment(DatePickerDialog.OnDateSetListener callback) {
        mDateSetListener = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        if (getArguments() != null) {
            year = getArguments().getInt("Year", year);
            month = getArguments().getInt("Month", month);
            day = getArguments().getInt("Day", day);
        }

        if (mDateSetListener == null && getTargetFragment() instanceof DatePickerDialog.OnDateSetListener) {
            mDateSetListener = (DatePickerDialog.OnDateSetListener) getTargetFragment();
        }

        return new DatePickerDialog(getActivity(), mDateSetListener, year, month, day);
    }
}
