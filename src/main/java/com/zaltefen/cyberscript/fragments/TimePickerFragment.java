package com.zaltefen.cyberscript.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.yalehealth.cyberscript.R;

import java.util.Calendar;

/**
 * Handles the dialog box in which the user selects a time for setting a reminder.
 */
public class TimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {

    public TimePickerDialogInterface listener;

    /**
     * Creates and sets up the dialog box.
     *
     * @param savedInstanceState The default Bundle from onCreate.
     * @return The newly created dialog box, which functions as a picker button in the GUI.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        int hourOfDay,minute;
        // Expects activity to implement the interface node
        try{
            // A host activity that does not implement the interface leaves listener null, and
            // chosen times are dropped rather than crashing.
            listener = (TimePickerDialogInterface)getActivity();
        }catch(Exception e){
            e.printStackTrace();
            listener = null;
        }

        Bundle arg = getArguments ( );
        // Use the passed time if given, otherwise the current time, as the default values for the picker
        if ( arg != null && arg.containsKey ( "Hour" ) &&
             arg.containsKey ( "Minute" ) ) {
            hourOfDay = arg.getInt ( "Hour" );
            minute = arg.getInt ( "Minute" );
        }else{
            final Calendar c = Calendar.getInstance();
            hourOfDay = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        }

        // Create a new instance of TimePickerDialog and return it
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, hourOfDay,minute, DateFormat.is24HourFormat(getActivity()));

        // Set dialog title
        dialog.setTitle(R.string.time_dialog_title);
        return dialog;
    }

    /**
     * Handles what happens when the user selects a time and presses "OK".
     *
     * @param view The picker button in the GUI.
     * @param hour Hour value.
     * @param minute Minute value.
     */
    @Override
    public void onTimeSet(android.widget.TimePicker view, int hour, int minute) {
        // Pass the chosen time on to the listener while the picker is shown
        if(view.isShown()){
            if(listener!=null)listener.setReminder(hour,minute);
        }
    }

    /**
     * The interface that allows this class to communicate with other classes.
     */
    public interface TimePickerDialogInterface {
        void setReminder(int hour, int minute);
    }
}
