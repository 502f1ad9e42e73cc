// Stand-in for com.suru.myp.MonthYearPicker (a month/year picker dialog), which no registry serves: a dialog
// with a month picker (1-12, as the card form writes it) and a year picker (this year to 20 years on),
// both starting at today's month and year.
package com.suru.myp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

public class MonthYearPicker
{
    private static final int YEARS = 20;

    private final Activity activity;
    private NumberPicker monthPicker;
    private NumberPicker yearPicker;
    private AlertDialog dialog;

    public MonthYearPicker(Activity activity)
    {
        this.activity = activity;
    }

    public void build(DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnClickListener negativeButtonListener)
    {
        Calendar today = Calendar.getInstance();
        monthPicker = new NumberPicker(activity);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        monthPicker.setValue(today.get(Calendar.MONTH) + 1);
        yearPicker = new NumberPicker(activity);
        yearPicker.setMinValue(today.get(Calendar.YEAR));
        yearPicker.setMaxValue(today.get(Calendar.YEAR) + YEARS);
        yearPicker.setValue(today.get(Calendar.YEAR));

        LinearLayout pickers = new LinearLayout(activity);
        pickers.setOrientation(LinearLayout.HORIZONTAL);
        pickers.setGravity(Gravity.CENTER);
        pickers.addView(monthPicker);
        pickers.addView(yearPicker);

        dialog = new AlertDialog.Builder(activity)
                .setView(pickers)
                .setPositiveButton(android.R.string.ok, positiveButtonListener)
                .setNegativeButton(android.R.string.cancel, negativeButtonListener)
                .create();
    }

    public void show()
    {
        dialog.show();
    }

    public int getSelectedMonth()
    {
        return monthPicker.getValue();
    }

    public int getSelectedYear()
    {
        return yearPicker.getValue();
    }
}
