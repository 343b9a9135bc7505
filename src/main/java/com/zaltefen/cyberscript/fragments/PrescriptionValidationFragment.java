package com.zaltefen.cyberscript.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltefen.cyberscript.Validator;
import com.zaltefen.cyberscript.activities.base;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PrescriptionValidationFragment extends Fragment {

    // Class variables
    public CardView card;
    public Spinner monthSpinner;
    public Spinner daySpinner;
    public Spinner yearSpinner;
    public String month;
    public String day;
    public String year;
    public int securityType;
    public View rootView;
    public View rootLayout;

    public static PrescriptionValidationFragment newInstance(int securityCodeType) {
        PrescriptionValidationFragment fragment = new PrescriptionValidationFragment();

        // Pass in security code type as an argument
        Bundle args = new Bundle();
        args.putInt("SecurityType", securityCodeType);
        fragment.setArguments(args);

        return fragment;
    }

    // Constructor
    public PrescriptionValidationFragment() {
    }

    /**
     * Sets up the Month, Day, and Year spinners to their initial values.
     */
    public final void setupSpinners() {

        // Set up month spinner
        String[] monthItems = getMonthLabels ( );
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinnerlayout, monthItems);
        spinnerAdapter.setDropDownViewResource(R.layout.spinnerlayout);
        monthSpinner.setAdapter(spinnerAdapter);
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The spinner shows localized month labels, but month always holds the two-digit
                // code that buildSecurityCode expects.
                month = getMonthCode(parent.getItemAtPosition(position).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Set up day spinner
        String[] dayOfMonth = getDayOptions();
        spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinnerlayout, dayOfMonth);
        spinnerAdapter.setDropDownViewResource(R.layout.spinnerlayout);
        daySpinner.setAdapter(spinnerAdapter);
        daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                day = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Set up year spinner
        String[] years = getYearOptions();

        spinnerAdapter = new ArrayAdapter<String>( getActivity(), R.layout.spinnerlayout,  years );
        spinnerAdapter.setDropDownViewResource(R.layout.spinnerlayout);
        yearSpinner.setAdapter(spinnerAdapter);
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                year = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // These seed the fields before any selection callback arrives, so getSecurityCode does not
        // read null when the user never touches a spinner.
        day = dayOfMonth.length != 0 ? dayOfMonth[0] : "";
        // This seeds month with the first label rather than a code; it only becomes a code once
        // the listener fires, which Android normally does after the adapter is set.
        month = monthItems.length != 0 ? monthItems[0] : "";
        year = years.length != 0 ? years[0] : "";
    }

    /**
     * Validate the security code, and assemble it as required based on the current
     * security code type.
     *
     * @return The assembled security code.
     */
    public ValidationResult getSecurityCode(){

        // Get security code text from edit field (if necessary)
        String securityCode = ((EditText) rootView.findViewById(R.id.pValidation_securityCodeField)).getText().toString();

        // Verify the security code, and if it is valid, assemble it based on the current security type
        // and return it.
        String errorMessage = validateSecurityCode(securityType,securityCode);
        // A non-null error skips assembly, so securityCode stays null whenever validationError is
        // set.
        ValidationResult result = (errorMessage != null) ?
                new ValidationResult(errorMessage, null) :
                new ValidationResult(null, buildSecurityCode(securityType, securityCode, day, month, year)) ;
        result.securityCodeType = securityType;
        // Only the date types that carry a year report one; type 3's year spinner is invisible
        // and holds the default selection.
        result.yearOfBirth = (securityType == 1 || securityType == 5) ? year : null;
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.prescription_validation_fragment, container, false);
        rootLayout = rootView.findViewById(R.id.pValidation_root);

        card = (CardView) rootView.findViewById(R.id.pValidation_card);
        monthSpinner = (Spinner) rootView.findViewById(R.id.pValidation_dobMonthSpinner);
        daySpinner = (Spinner) rootView.findViewById(R.id.pValidation_dobDaySpinner);
        yearSpinner = (Spinner) rootView.findViewById(R.id.pValidation_dobYearSpinner);

        return rootView;
    }

    public void setCardBackgroundVisibility(int visibility) {
        card.setVisibility(visibility);
    }

    public void setEnabled(boolean enabled) {
        // Disabling hides these views entirely with GONE instead of graying them out.
        int visibility = enabled ? View.VISIBLE : View.GONE;
        rootView.findViewById(R.id.pValidation_securityCodeLabel).setVisibility(visibility);
        rootView.findViewById(R.id.pValidation_securityCodeField).setVisibility(visibility);
        rootView.findViewById(R.id.pValidation_dobYearSpinner).setVisibility(visibility);
        rootView.findViewById(R.id.pValidation_dobMonthSpinner).setVisibility(visibility);
        rootView.findViewById(R.id.pValidation_dobDaySpinner).setVisibility(visibility);
    }

    public void setSecurityType(int securityType) {
        this.securityType = securityType;
        // Spinners must get their adapters before applySecurityType, because it selects items in
        // them by value.
        setupSpinners();
        applySecurityType(securityType);
    }

    public void setVisibility(int visibility) {
        rootLayout.setVisibility(visibility);
    }

    /**
     * Get a list of day options for the day of month spinner
     *
     * @return An array containing day options, "01" to "31"
     */
    public final String[] getDayOptions() {
        List<String> dayList = new ArrayList<>();
        // Always 31 entries regardless of month, so impossible dates such as "0231" can be chosen.
        for (int i = 1; i < 32; i++) {
            String day = String.format("%02d", i);
            dayList.add(day);
        }
        return dayList.toArray(new String[dayList.size()]);
    }

    /**
     * A class to hold the validation result, which includes an error message and the actual value it evaluates to.
     */
    public class ValidationResult {
        public String validationError;
        public String securityCode;
        public String yearOfBirth;
        public Integer securityCodeType;

        public ValidationResult(String validationError, String securityCode) {
            this.validationError = validationError;
            this.securityCode = securityCode;
        }
    }

    /**
     * Adjusts the selection in date spinners according to securityCode
     * @param securityCode String representation of the security code - must be in numerical form
     * @param secType Security code type
     *                0 = Last 4 digits of home phone number
     *                1 = Month and year of birth
     *                2 = PIN
     *                3 = Month and day of birth
     *                4 = MRN
     *                5 = Full date of birth
     */
    public final void selectDateSpinners( String securityCode, Integer secType) {
        // These defaults apply to types 0, 2, 4 and any unknown type, and then pass through
        // findSpinnerIndex; a month of "01" is a code, not a label, so it matches no month entry.
        String day = "01", month = "01", year = "2000";
        Integer currentYear = Calendar.getInstance ().get ( Calendar.YEAR );
        switch ( secType ) {
            case 0:
                // Not implemented for last-4
                break;
            case 1:
                if (securityCode.length() != 4) {
                    return;
                }
                month = getMonthLabel(securityCode.substring(0, 2));
                // Use the stored year of birth, otherwise derive it from the two-digit year
                year = base.user.getUserParam( "YOB" );
                if ( "".equals(year) ) {
                    // Two-digit years are read as 20xx first; if that lands after the current year
                    // the century drops back by 100, so "95" becomes 1995 and "05" becomes 2005.
                    Integer fullYear = 2000 + Integer.parseInt ( securityCode.substring ( 2,4 ) );
                    if ( fullYear > currentYear ) {
                        fullYear -= 100;
                    }
                    year = Integer.toString ( fullYear );
                }
                break;
            case 3:
                if (securityCode.length() != 4) {
                    return;
                }
                month = getMonthLabel(securityCode.substring(0, 2));
                day = securityCode.substring(2);
                // Type 3 codes carry no year, so the current year, which is the first entry of the
                // year list, stands in for the selection.
                year = Integer.toString ( currentYear );
                break;
            case 5:
                // Full date of birth
                if (securityCode.length() != 8) {
                    return;
                }
                month = getMonthLabel(securityCode.substring(4, 6));
                // Type 5 codes are "YYYYMMDD" as built by buildSecurityCode, e.g. "19850312" gives
                // year 1985, month "03", day "12".
                day = securityCode.substring(6);
                year = securityCode.substring(0,4);
                break;
        }

        // findSpinnerIndex falls back to index 0 when a value is absent, so a year outside the
        // 120-year list selects the current year.
        daySpinner.setSelection(findSpinnerIndex(daySpinner, day));
        monthSpinner.setSelection(findSpinnerIndex(monthSpinner, month));
        yearSpinner.setSelection(findSpinnerIndex ( yearSpinner, year ));
    }

    public final String[] getYearOptions() {
        List<String> yearsList = new ArrayList<>();
        Calendar cal = Calendar.getInstance ();
        // 120 entries from the current year downward, newest first; index 0 is therefore always
        // the current year.
        for ( int i = 0; i < 120; i++) {
            String year = String.valueOf ( cal.get ( Calendar.YEAR ) );
            // Add year to options
            yearsList.add( year );
            cal.set(Calendar.YEAR, cal.get ( Calendar.YEAR ) - 1);
        }
        return yearsList.toArray ( new String[yearsList.size()] );
    }
    public final String[] getMonthLabels () {
        List<String> monthList = new ArrayList<>();
        monthList.add ( base.MsgOvr.getString(getActivity(), R.string.R14041) );
        monthList.add ( base.MsgOvr.getString( getActivity ( ), R.string.R14042 ) );
        monthList.add ( base.MsgOvr.getString( getActivity ( ), R.string.R14043 ) );
        monthList.add ( base.MsgOvr.getString( getActivity ( ), R.string.R14044 ) );
        monthList.add ( base.MsgOvr.getString( getActivity ( ), R.string.R14045 ) );
        monthList.add ( base.MsgOvr.getString( getActivity ( ), R.string.R14046 ) );
        monthList.add ( base.MsgOvr.getString( getActivity ( ), R.string.R14047 ) );
        monthList.add ( base.MsgOvr.getString( getActivity ( ), R.string.R14048 ) );
        monthList.add ( base.MsgOvr.getString( getActivity ( ), R.string.R14049 ) );
        monthList.add ( base.MsgOvr.getString( getActivity ( ), R.string.R14050 ) );
        monthList.add ( base.MsgOvr.getString( getActivity ( ), R.string.R14051 ) );
        monthList.add ( base.MsgOvr.getString( getActivity ( ), R.string.R14052 ) );


        return monthList.toArray ( new String[monthList.size ( )] );
    }

    /**
     * Any code other than "01" to "11" maps to the December label.
     */
    public final String getMonthLabel(String monthCode){
        if (monthCode.equals("01"))        return base.MsgOvr.getString(getActivity(), R.string.R14041);
        else if (monthCode.equals("02"))   return base.MsgOvr.getString(getActivity(), R.string.R14042);
        else if (monthCode.equals("03"))   return base.MsgOvr.getString(getActivity(), R.string.R14043);
        else if (monthCode.equals("04"))   return base.MsgOvr.getString(getActivity(), R.string.R14044);
        else if (monthCode.equals("05"))   return base.MsgOvr.getString(getActivity(), R.string.R14045);
        else if (monthCode.equals("06"))   return base.MsgOvr.getString(getActivity(), R.string.R14046);
        else if (monthCode.equals("07"))   return base.MsgOvr.getString(getActivity(), R.string.R14047);
        else if (monthCode.equals("08"))   return base.MsgOvr.getString(getActivity(), R.string.R14048);
        else if (monthCode.equals("09"))   return base.MsgOvr.getString(getActivity(), R.string.R14049);
        else if (monthCode.equals("10"))   return base.MsgOvr.getString(getActivity(), R.string.R14050);
        else if (monthCode.equals("11"))   return base.MsgOvr.getString(getActivity(), R.string.R14051);
        else                               return base.MsgOvr.getString(getActivity(), R.string.R14052);
    }

    /**
     * A label matching none of the first eleven months falls through to "12", so an unknown label
     * is read as December.
     */
    public final String getMonthCode(String monthLabel){
        String monthCode = "12";
        if (monthLabel.equals(base.MsgOvr.getString(getActivity(), R.string.R14041)))       monthCode = "01";
        else if (monthLabel.equals( base.MsgOvr.getString(getActivity(), R.string.R14042) ))monthCode = "02";
        else if (monthLabel.equals( base.MsgOvr.getString(getActivity(), R.string.R14043) ))monthCode = "03";
        else if (monthLabel.equals( base.MsgOvr.getString(getActivity(), R.string.R14044) ))monthCode = "04";
        else if (monthLabel.equals( base.MsgOvr.getString(getActivity(), R.string.R14045) ))monthCode = "05";
        else if (monthLabel.equals( base.MsgOvr.getString(getActivity(), R.string.R14046) ))monthCode = "06";
        else if (monthLabel.equals( base.MsgOvr.getString(getActivity(), R.string.R14047) ))monthCode = "07";
        else if (monthLabel.equals( base.MsgOvr.getString(getActivity(), R.string.R14048) ))monthCode = "08";
        else if (monthLabel.equals( base.MsgOvr.getString(getActivity(), R.string.R14049) ))monthCode = "09";
        else if (monthLabel.equals( base.MsgOvr.getString(getActivity(), R.string.R14050) ))monthCode = "10";
        else if (monthLabel.equals( base.MsgOvr.getString(getActivity(), R.string.R14051) ))monthCode = "11";

        return monthCode;
    }

    /**
     * Apply security type preferences which include hiding or showing the security code label.
     * Layout is designed to accommodate it being either visible or invisible.
     *
     * @param secType - The security type to apply to the layout.
     * 0 = Last 4 digits of home phone number
     * 1 = Month and year of birth
     * 2 = PIN
     * 3 = Month and day of birth
     * 4 = MRN
     * 5 = Full date of birth
     */
    public final void applySecurityType(int secType) {
        TextView securityCodeLabel = ( TextView ) rootView.findViewById( R.id.pValidation_securityCodeLabel );
        EditText securityCodeField = ( EditText ) rootView.findViewById( R.id.pValidation_securityCodeField );
        View dobContainer = rootView.findViewById( R.id.pValidation_dobContainer );
        // With no user signed in every code type starts empty, and selectDateSpinners then returns
        // early on the length check.
        String userSecCode = base.user != null ? base.user.getSecurityCode( secType ) : "";

        // Apply security type configurations
        switch (secType) {
            case 0:
                // 0 = Last 4 digits of home phone number
                // Set code to last 4 digits of home phone number if it exists
                dobContainer.setVisibility( View.GONE );
                securityCodeField.setVisibility( View.VISIBLE );
                securityCodeLabel.setVisibility( View.VISIBLE );
                securityCodeLabel.setText(base.MsgOvr.getString(getActivity(), R.string.R23003));
                securityCodeField.setHint( base.MsgOvr.getString ( getActivity ( ), R.string.add_profile_last_4_digits_hint ));
                securityCodeField.setInputType ( InputType.TYPE_CLASS_PHONE );
                securityCodeField.setText(userSecCode);
                break;
            case 1:
                securityCodeLabel.setVisibility( View.VISIBLE );
                securityCodeLabel.setText(base.MsgOvr.getString(getActivity(), R.string.pValidation_securityCodeLabel));
                securityCodeField.setVisibility(View.GONE);
                dobContainer.setVisibility(View.VISIBLE);
                daySpinner.setVisibility(View.GONE);
                yearSpinner.setVisibility(View.VISIBLE);
                selectDateSpinners(userSecCode, secType);
                break;
            case 2:
                securityCodeLabel.setVisibility( View.VISIBLE );
                securityCodeLabel.setText( base.MsgOvr.getString ( getActivity ( ), R.string.pValidation_PINPlaceholder ) );
                securityCodeField.setInputType ( InputType.TYPE_CLASS_NUMBER );
                securityCodeField.setVisibility( View.VISIBLE );
                dobContainer.setVisibility( View.GONE );
                securityCodeField.setText(userSecCode);
                break;
            case 3:
                securityCodeLabel.setVisibility(View.VISIBLE);
                securityCodeLabel.setText( base.MsgOvr.getString ( getActivity ( ), R.string.pValidation_securityCodeLabel));
                securityCodeField.setVisibility(View.GONE);
                dobContainer.setVisibility(View.VISIBLE);
                daySpinner.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the year spinner's space in the layout while
                // hiding it.
                yearSpinner.setVisibility(View.INVISIBLE);
                selectDateSpinners( userSecCode, secType);
                break;
            case 4:
                securityCodeLabel.setVisibility( View.VISIBLE );
                securityCodeLabel.setText( base.MsgOvr.getString ( getActivity ( ), R.string.pValidation_MRNPlaceholder ) );
                securityCodeField.setHint( base.MsgOvr.getString ( getActivity ( ), R.string.pValidation_MRNPlaceholder ) );
                securityCodeField.setInputType ( InputType.TYPE_CLASS_NUMBER );
                securityCodeField.setVisibility( View.VISIBLE );
                dobContainer.setVisibility( View.GONE );
                securityCodeField.setText(userSecCode);
                break;
            case 5:
                securityCodeLabel.setVisibility( View.VISIBLE );
                securityCodeLabel.setText(base.MsgOvr.getString(getActivity(), R.string.pValidation_securityCodeLabel));
                securityCodeField.setVisibility(View.GONE);
                dobContainer.setVisibility(View.VISIBLE);
                daySpinner.setVisibility(View.VISIBLE);
                yearSpinner.setVisibility(View.VISIBLE);
                selectDateSpinners(userSecCode, secType);
                break;
        }
    }

    /**
     * Find the index of a item inside a spinner.
     * @param spinner The spinner to search
     * @param compare - The string you are looking for
     * @return index - The index of the string inside the spinner, it returns 0 if not found.
     */
    public final int findSpinnerIndex(Spinner spinner, String compare) {
        final int count = spinner.getCount();
        int index = 0;
        for (int i = 0; i < count; i++) {
            String value = spinner.getItemAtPosition(i).toString();

            // Matching ignores case, and the first match wins when a value appears twice.
            if (value.equalsIgnoreCase(compare)) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Validate the security code, and return an error message if not valid.
     * @param securityType The security code type
     * @param securityCode The security code to check
     * @return error message If not valid, null if valid.
     */
    public final String validateSecurityCode(int securityType, String securityCode) {
        // Check security codes...
        String errorMessage = null;
        switch (securityType) {
            case 0:
                if (!Validator.validateLast4Digits(securityCode)) {
                    errorMessage = base.MsgOvr.getString(getActivity(), R.string.InvalidLast4Digits);
                }
                break;
            case 1:
            // Date types are assembled from spinner values and need no check here; type 5 also
            // passes as it has no case.
            case 3:
                // Date of birth security codes
                break;
            case 2:
                // PIN
                if (securityCode.equals( "" )) {
                    errorMessage = base.MsgOvr.getString ( getActivity ( ), R.string.pValidation_invalidPIN );
                }
                break;
            case 4:
                // MRN
                if (securityCode.equals("")) {
                    errorMessage = base.MsgOvr.getString(getActivity(), R.string.pValidation_invalidMRN);
                }
                break;
        }
        return errorMessage;
    }

    /**
     * Compiles the data and returns it in the appropriate format: altered based on the
     * security code type. Takes in all input variables and typically returns one.
     *
     * @param securityType - The security code type
     * @param securityCode - Security code
     * @param day - The user's DOB day in the 'DD' format
     * @param month - The user's DOB month in the 'MM' format
     * @param year - The user's DOB year in the 'YYYY' format
     * @return An assembled security code, or an empty string for an unknown type.
     */
    public final String buildSecurityCode (int securityType, String securityCode, String day, String month, String year) {
        switch (securityType) {
            case 0:
                // 0 = Last 4 digits of home phone number
                break;
            case 1:
                // 1 = Month and year of birth
                // Stored as 'month, last 2 digits of year'
                securityCode = month + year.substring (2);
                break;
            case 2:
                // 2 = PIN
                break;
            case 3:
                // 3 = Month and day of birth
                // Stored as 'month, day'
                securityCode = month + day;
                break;
            case 4:
                // 4 = MRN
                break;
            case 5:
                // 5 = Full date of birth
                securityCode = year + month + day;
                break;
            default:
                // Types 0, 2 and 4 return the typed code unchanged; any other type yields an empty
                // code.
                return "";
        }

        return securityCode;
    }

}
