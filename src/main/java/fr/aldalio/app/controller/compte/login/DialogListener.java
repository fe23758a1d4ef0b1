package fr.aldalio.app.controller.compte.login;

/**
 * Receives the date picked in LoginDatePickerDialog, as text.
 */
public interface DialogListener {
    void onDateSet(String date);
}
