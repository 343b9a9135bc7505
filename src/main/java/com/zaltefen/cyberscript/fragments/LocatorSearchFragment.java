/*
 * Collects the pharmacy search criteria, either a state, city and zip or the device's location,
 * and hands them to the host LocatorBaseActivity before moving on to the special services step.
 * The location checkbox appears only when the activity reports location available. Checking it
 * slides the state, city and zip panel away and sets myLocationChecked, which handleSubmit later
 * reads to choose which values to send. The state spinner is filled from
 * base.params.DeliveryStates, and its listener keeps selectedState current.
 */
package com.zaltefen.cyberscript.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltefen.cyberscript.activities.LocatorBaseActivity;
import com.zaltefen.cyberscript.activities.base;
import com.yalehealth.cyberscript.R;

public class LocatorSearchFragment extends Fragment {
    private View rootView;
    private LocatorBaseActivity activity;

    /**
     * Updated by the spinner listener; stays empty until the spinner reports a selection.
     */
    private String selectedState = "";
    /**
     * Set at the end of handleMyLocationCheckChange; false means the chosen state and the typed
     * city and zip are sent.
     */
    private boolean myLocationChecked = false;

    public LocatorSearchFragment() {

    }

    public class SpinnerStateSelectedListener implements AdapterView.OnItemSelectedListener
    {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
        {
            selectedState = parent.getItemAtPosition(pos).toString();
        }

        public void onNothingSelected(AdapterView<?> parent)
        {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (LocatorBaseActivity)getActivity();

        rootView = inflateView(inflater, container);

        boolean myLocationAvailable = this.activity.getIsLocationAvailable();

        if (myLocationAvailable) {

            // If any lookup here throws, the stack trace is printed and the location row stays
            // hidden, since it is made visible last.
            try {
                CheckBox myLocationChkBox;

                final ViewGroup myLocationLayout = (ViewGroup) rootView.findViewById(R.id.locatorSearch_myLocationLayout);

                myLocationChkBox = (CheckBox) rootView.findViewById(R.id.locatorSearch_myLocationChkBox);

                myLocationChkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        handleMyLocationCheckChange(isChecked);
                    }
                });

                myLocationLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /*Sets up the states drop down menu*/
        Spinner dropdown = (Spinner) rootView.findViewById(R.id.locatorSearch_Spinner);

        // Each comma-separated entry in DeliveryStates becomes one spinner item.
        String[] states = base.parseCommaDelimitedList(base.params.DeliveryStates);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinnerlayout, states);

        dropdown.setAdapter(adapter);

        dropdown.setOnItemSelectedListener(new SpinnerStateSelectedListener());

        //Selects the defaulted state, if there is one
        for(int a = 0; a < states.length; a = a + 1)
        {
            // Case is ignored; if the default state appears more than once, the last match is
            // selected, and with no match the spinner keeps its first item.
            if (states[a].equalsIgnoreCase(base.params.DefaultSearchState))
            {
                dropdown.setSelection(a);
            }
        }

        Button SubmitBtn = (Button) rootView.findViewById(R.id.locatorSearch_SubmitBtn);
        SubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSubmit();
            }
        });

        return rootView;
    }

    public void handleMyLocationCheckChange(boolean checked) {
        if (checked) {
            // Hiding the keyboard first keeps it from covering the screen once the text fields
            // slide away.
            activity.hideSoftKeyboard();
        }

        Animation slide;
        final ViewGroup parameters = (ViewGroup) rootView.findViewById(R.id.locatorSearch_parameters);

        // When checked, the panel slides out and is hidden only when the animation ends, so it
        // stays visible while moving; when unchecked, it is made visible as the slide-in starts.
        if (checked) {
            slide = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_slide_out);
            slide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    parameters.setVisibility(ViewGroup.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            parameters.startAnimation(slide);
        } else {
            slide = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_slide_in);
            slide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    parameters.setVisibility(ViewGroup.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            parameters.startAnimation(slide);
        }

        // Stored right after the animation is started; the animation itself finishes later.
        this.myLocationChecked = checked;
    }

    public void handleSubmit() {
        if(this.myLocationChecked) {
            // With location checked, an empty state, city and zip are sent with the flag true, so
            // any typed values are ignored.
            this.activity.setSearchFields("", "","", true);
        } else {
            TextView ZipTxtBox;
            TextView CityTxtBox;

            CityTxtBox = (TextView) rootView.findViewById(R.id.locatorSearch_CityTxt);
            ZipTxtBox = (TextView) rootView.findViewById(R.id.locatorSearch_ZipTxt);

            this.activity.setSearchFields(this.selectedState, CityTxtBox.getText().toString(), ZipTxtBox.getText().toString(), false);
        }
        // Runs in both branches, so setSearchFields has always been called before the special
        // services step.
        this.activity.goToLocatorSplSvc();
    }

    private View inflateView(LayoutInflater inflater, ViewGroup container) {
        View inflatedView = inflater.inflate(R.layout.locator_search_fragment, container, false);

        Button submitButton = (Button) inflatedView.findViewById(R.id.locatorSearch_SubmitBtn);
        // The submit button background comes from the image manager under the key buttonback2.
        submitButton.setBackgroundDrawable(base.imageMgr.lookup("buttonback2"));

        return inflatedView;
    }
}
