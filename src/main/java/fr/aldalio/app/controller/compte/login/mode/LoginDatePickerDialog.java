/*
 * Builds a date-of-birth picker dialog that hands the chosen date back as a "d/M/yyyy" string to a
 * DialogListener registered through setOnDateSetListener. onCreateDialog opens the picker on the
 * Date passed under "dateArgs", or on a fixed default. It limits the choice to a window ending
 * today and reports the value only when the positive button is pressed.
 */
package fr.aldalio.app.controller.compte.login.mode;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import fr.aldalio.app.R;
import fr.aldalio.app.controller.compte.login.DialogListener;

import java.util.Calendar;
import java.util.Date;

public class LoginDatePickerDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private DialogListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if(getArguments().containsKey("dateArgs")) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) getArguments().getSerializable("dateArgs"));
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        } else {
            // With no "dateArgs" the picker opens on 1 January 1992, since Calendar and DatePicker
            // count months from zero.
            dialog = new DatePickerDialog(getActivity(), this, 1992, 0, 1);
        }

        datePicker = dialog.getDatePicker();
        dialog.setTitle(R.string.login_dob_dialog_title);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Annuler",
                new Dialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Valider", new Dialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Builds the date without zero padding and adds one to the zero-based month, so 5
                // March 2001 becomes "5/3/2001"; nothing is reported when no listener was set.
                String date = "";
                        date += String.valueOf(datePicker.getDayOfMonth()) + "/";
                        date += String.valueOf(datePicker.getMonth() + 1) + "/";
                        date += String.valueOf(datePicker.getYear());
                            if(listener != null) {
                                listener.onDateSet(date);
                            }
                    }
        });

        // The earliest selectable date is a fixed span of milliseconds before now and the latest
        // is now, so future dates can't be chosen.
        datePicker.setMinDate(System.currentTimeMillis() - 3144960000000L);
        datePicker.setMaxDate(System.currentTimeMillis());

        return(dialog);
    }

    private DatePicker datePicker;
    private DatePickerDialog dialog;


    /**
     * Does nothing; the chosen date reaches the listener only through the "Valider" handler above.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {}

    public void setOnDateSetListener(DialogListener listener) {
        this.listener = listener;
    }
}
