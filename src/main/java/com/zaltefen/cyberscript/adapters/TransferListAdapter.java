/*
 * Shows transfer prescriptions as cards followed by one extra "add new" card, and lets the user
 * delete a card through a popup. A position equal to prescriptions.size() is the add-new row:
 * getView binds it with bindAddNewCard and tapping it calls the registered
 * OnAddNewTransferListener. Rows are recycled, so both bind methods set the visibility of every
 * view they touch. Deleting removes from the same list object that getTransferPrescriptions
 * returns, which is the caller's list whenever one was passed in.
 */
package com.zaltefen.cyberscript.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.TransferPrescription;
import com.zaltefen.cyberscript.ui.ListOptionsPopup;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.List;

public class TransferListAdapter extends CardListAdapter {

	public LayoutInflater inflater;
	public List<TransferPrescription> prescriptions;
	/**
	 * Holds a single delete label; the popup handler ignores which label was picked and always
	 * deletes.
	 */
	public List<String> optionLabels;
	public Context context;
	public OnAddNewTransferListener listener;
	
	public TransferListAdapter(Context context, List<TransferPrescription> prescriptions) {
		inflater = LayoutInflater.from(context);
		
		this.context = context;
		this.prescriptions = prescriptions; 

		optionLabels = new ArrayList<String>();
		optionLabels.add(base.MsgOvr.getString(context, R.string.popup_delete));
		
		if (this.prescriptions == null) {
			this.prescriptions = new ArrayList<TransferPrescription>();
		}
	}
	
	@Override
	public int getCount() {
		// one extra row for the "add new" card
		return prescriptions.size() + 1;
	}

	@Override
	public TransferPrescription getItem(int i) {
		// Valid only below prescriptions.size(); the trailing add-new position has no prescription
		// behind it.
		return prescriptions.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup parent) {
		TransferCardHolder holder;
		TransferPrescription prescription;
		
		if (view == null) {
			view = inflater.inflate(R.layout.transfer_card, null);
			holder = new TransferCardHolder();
			
			holder.addNewImage = (ImageView)view.findViewById(R.id.transferCard_addNewImage);
			holder.rxNumber = (TextView)view.findViewById(R.id.transferCard_rxNumber);
			holder.patientName = (TextView)view.findViewById(R.id.transferCard_patientName);
			holder.dob = (TextView)view.findViewById(R.id.transferCard_dob);
			holder.drugName = (TextView)view.findViewById(R.id.transferCard_drugName);
			holder.moreOptionsButton = (ImageButton)view.findViewById(R.id.transferCard_moreOptionsBtn);
			
			view.setTag(holder);
		} else {
			holder = (TransferCardHolder)view.getTag();
		}
		
		// With two prescriptions getCount is 3, positions 0 and 1 get transfer cards, and position
		// 2 gets the add-new card.
		if (i < prescriptions.size()) {
			prescription = prescriptions.get(i);
			bindTransferCard(holder, prescription);
		} else {
			bindAddNewCard(holder);
		}
		
		return view;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
		TransferPrescription prescription;
				
		if (i < prescriptions.size()) {
			prescription = prescriptions.get(i);
			// The popup is anchored to the row's options button, the same anchor used when that
			// button itself is tapped.
			showOptions(prescription, view.findViewById(R.id.transferCard_moreOptionsBtn));
		} else {
			// Without a registered listener, tapping the add-new card does nothing.
			if (listener != null) {
				listener.onAddNewTransfer();
			}
		}
	}
	
	public void setOnAddNewTransferListener(OnAddNewTransferListener listener) {
		this.listener = listener;
	}
	
	public final void bindTransferCard(TransferCardHolder holder, final TransferPrescription prescription) {
		// INVISIBLE keeps the image's space in the layout, whereas the add-new card makes it
		// VISIBLE.
		holder.addNewImage.setVisibility(View.INVISIBLE);
		holder.moreOptionsButton.setVisibility(View.VISIBLE);
		setTextOrHide(holder.rxNumber, prescription.prescriptionNum);
        setTextOrHide(holder.patientName, prescription.patientName);
        setTextOrHide(holder.dob, prescription.patientDOB);
        setTextOrHide(holder.drugName, prescription.drugName);
        // A new listener replaces the one from the view's previous binding, so the options always
        // apply to the prescription now shown.
        holder.moreOptionsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showOptions(prescription, view);
			}
        });

        // A focusable button inside a ListView row would keep the row's own item clicks from
        // firing.
        holder.moreOptionsButton.setFocusable(false); 
	}
	
	/**
	 * The rxNumber view carries the "add new" label; the others are hidden. A recycled row gets
	 * them back through setTextOrHide, and the options button through bindTransferCard.
	 */
	public final void bindAddNewCard(TransferCardHolder holder) {
		holder.addNewImage.setVisibility(View.VISIBLE);
		holder.rxNumber.setText(base.MsgOvr.getString(context, R.string.prescription_add_new));
		holder.patientName.setVisibility(View.GONE);
		holder.dob.setVisibility(View.GONE);
		holder.drugName.setVisibility(View.GONE);
		holder.moreOptionsButton.setVisibility(View.GONE);
	}
	
	public static class TransferCardHolder {
		public ImageView addNewImage;
		public TextView rxNumber;
		public TextView patientName;
		public TextView dob;
		public TextView drugName;
		public ImageButton moreOptionsButton;
	}
	
	public final void showOptions(final TransferPrescription prescription, View view) {
		ListOptionsPopup popup;

		popup = new ListOptionsPopup(context, optionLabels, new ListOptionsPopup.ListOptionsHandler() {
			public void handleOption(String optionLabel) {
				// Removal goes through List.remove(Object) and so relies on TransferPrescription's
				// equals; notifyDataSetChanged then redraws the list, add-new card included.
				prescriptions.remove(prescription);
				TransferListAdapter.this.notifyDataSetChanged();
			}
		});
		
		popup.show(view);
	}
	
	public final void setTextOrHide(TextView textview, String text) {
		// Null and empty text both hide the view; any other text makes it visible again, undoing a
		// hide from an earlier binding.
		if (text != null && !text.equals("")) {
			textview.setVisibility(View.VISIBLE);
			textview.setText(text);
		} else {
			textview.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the live list rather than a copy, so it reflects every deletion made through the
	 * popup.
	 */
	public List<TransferPrescription> getTransferPrescriptions() {
		return prescriptions;
	}
	
	public interface OnAddNewTransferListener {
		public void onAddNewTransfer();
	}
}
