/*
 * Dialog for entering a postal address, with an optional "same as shipping" checkbox that copies a
 * shipping address given at creation. newInstance stores the title and address in the arguments,
 * onCreate reads them back, and onCreateDialog builds an OK/Cancel AlertDialog whose body comes
 * from createDialogView. onStart then replaces the button handlers so OK validates the form and
 * keeps the dialog open while it is invalid. The result reaches the listener through
 * onAddressEntered: a built Address on success, and null on Cancel or back. The listener is called
 * without a null check, so setListener must be called before the user can press a button.
 */
package com.zaltefen.cyberscript.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.Validator;
import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.Address;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddressEntryFragment extends DialogFragment {

	public static final String TITLE_KEY = "Title";
	public static final String SHIPPING_ADDRESS_KEY = "ShippingAddress";
	
	public String title;
	/**
	 * Set by the spinner listener and by copyShippingAddress, and read by validateAddress as the
	 * address's state.
	 */
	public String selectedState;
	public Address shippingAddress;
	public View rootView;
	public AddressEntryListener listener;
	/**
	 * Kept so that a new validation message cancels the one still on screen instead of waiting
	 * behind it.
	 */
	public Toast validationToast;
	
	public interface AddressEntryListener {
		public void onAddressEntered(Address address);
	}
	
	/**
	 * Without a shipping address the "same as shipping" checkbox is hidden.
	 */
	public static AddressEntryFragment newInstance(String title) {
		AddressEntryFragment fragment;
		Bundle bundle;
		
		fragment = new AddressEntryFragment();
		bundle = new Bundle();
		bundle.putString(TITLE_KEY, title);
    	fragment.setArguments(bundle);
		
		return fragment;
	}

	public static AddressEntryFragment newInstance(String title, Address shippingAddress) {
		AddressEntryFragment fragment;
		Bundle bundle;
		
		fragment = new AddressEntryFragment();
		bundle = new Bundle();
		bundle.putString(TITLE_KEY, title);
		// The address travels in the arguments as a Serializable and comes back as a separate copy
		// in onCreate.
		bundle.putSerializable(SHIPPING_ADDRESS_KEY, shippingAddress);
    	fragment.setArguments(bundle);
		
		return fragment;
	}
	
	/**
	 * Relies on title and shippingAddress already having been read in onCreate, and stores the
	 * inflated view in rootView for validateAddress and copyShippingAddress.
	 */
	public View createDialogView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		final Spinner stateSpinner;
    	final CheckBox chkBtn;
    	TextView titleView;

    	rootView = inflater.inflate(R.layout.address_entry_fragment, parent, false);
    	
    	titleView = (TextView)rootView.findViewById(R.id.addressEntry_title);
    	if (title != null && !title.equals("")) {
    		titleView.setVisibility(View.VISIBLE);
    		titleView.setText(title);    		
    	} else {
    		titleView.setVisibility(View.GONE);
    	}

    	stateSpinner = (Spinner)rootView.findViewById(R.id.addressEntry_stateDropDown);
    	stateSpinner.setAdapter(ArrayAdapter.createFromResource(getActivity(), R.array.USStates_array, R.layout.spinnerlayout));
    	stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    			selectedState = parent.getItemAtPosition(pos).toString();
    	    }
    
    		public void onNothingSelected(AdapterView<?> parent) {}
    	});
    	
		List<String> statesArray = Arrays.asList(getResources().getStringArray(R.array.USStates_array));
		String defaultState = base.params.DefaultSearchState;
		
		// The configured default state is selected only when it appears in the spinner's array;
		// otherwise the spinner keeps its first entry.
		if (statesArray.contains(defaultState)){
			int defaultIndex = statesArray.indexOf(defaultState);
			stateSpinner.setSelection(defaultIndex);
		}
		
    	// Logic for "Same as Shipping"
    	chkBtn = (CheckBox)rootView.findViewById(R.id.addressEntry_sameAsChkBox);

    	if (shippingAddress == null) {
        	chkBtn.setVisibility(View.GONE);
    	} else {
        	chkBtn.setVisibility(View.VISIBLE);
        	chkBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
        		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        			// Checking fills the fields from the shipping address, and unchecking clears
        			// them.
        			copyShippingAddress(isChecked, stateSpinner);
        		}
        	});    		
    	}
    	
		return rootView;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, getTheme());
        
        // The arguments are null when the fragment was built directly rather than through
        // newInstance, and title and shippingAddress then stay null.
        if (getArguments() != null) {
        	title = getArguments().getString(TITLE_KEY);
        	shippingAddress = (Address)getArguments().getSerializable(SHIPPING_ADDRESS_KEY);
        }
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog;
        
        dialog = new AlertDialog.Builder(getActivity()).
        		setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) { }
        		}).
        		setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) { }
        		}).
        		create();
		// Zero spacing lets the inflated layout fill the dialog's content area edge to edge.
		dialog.setView(createDialogView(getActivity().getLayoutInflater(), null, savedInstanceState), 0, 0, 0, 0);

		return dialog;
	}

    @Override
    public void onStart() {
        super.onStart();
        
        // Uses OnClick for Validation
        final AlertDialog dialog = (AlertDialog)getDialog();
        // super.onStart has shown the dialog by this point, so getButton returns its real buttons.
        if (dialog != null) {
            Button okay = dialog.getButton(Dialog.BUTTON_POSITIVE);
            okay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	Pair<Address, String> pair;
                	boolean dismiss = false;
                	
                	pair = validateAddress();
        			// validateAddress fills exactly one side of the pair: the address when valid,
        			// the message otherwise.
        			if (pair.first != null) {
        				listener.onAddressEntered(pair.first);
        				dismiss = true;
        			} else {
        				if (validationToast != null) {
        					validationToast.cancel();
        				}
        				
        				validationToast = Toast.makeText(getActivity(), pair.second, Toast.LENGTH_LONG);
        				validationToast.show();
        			}
        			
        			if (dismiss) {
        				((base) getActivity()).hideSoftKeyboard(dialog);
        				dismiss();
        			}
                }
            });
            
            Button cancel = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// Null tells the listener that no address was entered.
                	listener.onAddressEntered(null);
        			((base) getActivity()).hideSoftKeyboard(dialog);
        			dismiss();
                }
            });
            
            // Also listen for other dismissal events, such as back button
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        		public void onCancel(DialogInterface dialog) {
                	listener.onAddressEntered(null);
        		};
        	});
        }
    }

	public void setListener(AddressEntryListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Checks name, street, city and then ZIP code, stopping at the first failure. For example, a
	 * filled name with an empty street yields the R14001 message and a null address. The second
	 * street line and the state are not checked.
	 */
	public final Pair<Address, String> validateAddress() {
		Address result = null;
		String fullName = ((EditText)rootView.findViewById(R.id.addressEntry_nameField)).getText().toString();
		String street = ((EditText)rootView.findViewById(R.id.addressEntry_addr1Field)).getText().toString();
		String street2 = ((EditText)rootView.findViewById(R.id.addressEntry_addr2Field)).getText().toString();
		String city = ((EditText)rootView.findViewById(R.id.addressEntry_cityField)).getText().toString();
		String zipCode = ((EditText)rootView.findViewById(R.id.addressEntry_zipField)).getText().toString();
		String message = null;
		
		if (fullName.equals("")) {
			message = base.MsgOvr.getString(getActivity(),R.string.R14000);
		} else if (street.equals("")) {
			message = base.MsgOvr.getString(getActivity(),R.string.R14001);
		} else if (city.equals("")) {
			message = base.MsgOvr.getString(getActivity(),R.string.R14002);
		} else if (!Validator.validateZipCode(zipCode)) {
			message = base.MsgOvr.getString(getActivity(),R.string.R14003);
		} else {
			// The constructor takes name, city, state, ZIP code, street and second street line, in
			// that order.
			result = new Address(fullName, city, selectedState, zipCode, street, street2);
		}
		
		return new Pair<Address, String>(result, message);
	}
	
	public final void copyShippingAddress(boolean checked, Spinner stateSpinner) {
		EditText fullNameText;
		EditText streetText;
		EditText street2Text;
		EditText cityText;
		EditText zipCodeText;
		ArrayList<String> states;
		
    	fullNameText = (EditText)rootView.findViewById(R.id.addressEntry_nameField);
    	streetText = (EditText)rootView.findViewById(R.id.addressEntry_addr1Field);
    	street2Text = (EditText)rootView.findViewById(R.id.addressEntry_addr2Field);
    	cityText = (EditText)rootView.findViewById(R.id.addressEntry_cityField);
    	zipCodeText = (EditText)rootView.findViewById(R.id.addressEntry_zipField);
    	
    	if (checked) {
    		fullNameText.setText(shippingAddress.getName());
    		streetText.setText(shippingAddress.getAddress());
    		street2Text.setText(shippingAddress.getAddress2());
    		cityText.setText(shippingAddress.getCity());
    		zipCodeText.setText(shippingAddress.getZip());
    		// Only this branch changes selectedState; unchecking clears the text fields but leaves
    		// the spinner on the copied state.
    		selectedState = shippingAddress.getState();
    	} else {
    		fullNameText.setText("");
    		streetText.setText("");
    		street2Text.setText("");
    		cityText.setText("");
    		zipCodeText.setText("");
    	}
    	
		states = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.USStates_array)));
		// The position is looked up in the same string array that feeds the spinner, so it matches
		// the spinner's entries.
		stateSpinner.setSelection(states.indexOf(selectedState));
	}
}
