/*
 * Turns a list of prescriptions into card rows and shows a longer message in a dialog when a row
 * is tapped. The constructor sorts the list once, so every position used by getView, getItem and
 * onItemClick refers to that sorted order. The type field picks the wording and icons: TYPE_STATUS
 * uses the status mappings, and any other value, null included, takes the refill path. getView
 * inflates a card only when no recycled view is offered, caches its child views in a
 * StatusCardHolder tag, and hands them to bindStatusCard. The short and long messages also depend
 * on the shared base.params.rxLookSecurityCodeType setting.
 */
package com.zaltefen.cyberscript.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltefen.cyberscript.CPrescriptionComparator;
import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.StatusMappings;
import com.yalehealth.cyberscript.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatusListAdapter extends CardListAdapter {

	/**
	 * Only an exact match with TYPE_STATUS selects status behaviour, so TYPE_REFILL, any other
	 * string and null all produce refill cards and messages.
	 */
	public static final String TYPE_STATUS = "Status";
	public static final String TYPE_REFILL = "Refill";
	
	public LayoutInflater inflater;
	public List<CPrescription> prescriptions;
	public Context context;
	public String type;
	
	/**
	 * A null list becomes an empty one, so getCount returns 0 rather than failing.
	 */
	public StatusListAdapter(Context context, List<CPrescription> prescriptions, String type) {
		inflater = LayoutInflater.from(context);
		
		this.context = context;
		this.prescriptions = prescriptions;
		if (this.prescriptions == null) {
			this.prescriptions = new ArrayList<CPrescription>();
		}
		
		// Collections.sort reorders the caller's own list in place, so the caller sees the new
		// order too.
		Collections.sort(this.prescriptions, new CPrescriptionComparator(false));
		
		this.type = type;
	}
	
	@Override
	public int getCount() {
		return prescriptions.size();
	}

	@Override
	public CPrescription getItem(int i) {
		return prescriptions.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The id is the position itself, so it names a different prescription whenever the list
		// changes.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup parent) {
		StatusCardHolder holder;
		CPrescription prescription;
		
		// A null view means there is no row to recycle; otherwise the holder stored in the tag is
		// reused and findViewById is skipped.
		if (view == null) {
			view = inflater.inflate(R.layout.status_card, null);
			holder = new StatusCardHolder();
			
			holder.statusImage = (ImageView)view.findViewById(R.id.statusCard_image);
			holder.moreInfo = (TextView)view.findViewById(R.id.statusCard_moreInfo);
			holder.drugName = (TextView)view.findViewById(R.id.statusCard_drugName);
			holder.lastFillDate = (TextView)view.findViewById(R.id.statusCard_lastFillDate);
			holder.rxNumber = (TextView)view.findViewById(R.id.statusCard_rxNumber);
			holder.status = (TextView)view.findViewById(R.id.statusCard_status);
			holder.copay = (TextView)view.findViewById(R.id.statusCard_copay);
			
			view.setTag(holder);
		} else {
			holder = (StatusCardHolder)view.getTag();
		}
		
		// Binding runs on every call, because a recycled view still shows the previous row's
		// prescription.
		prescription = prescriptions.get(i);
		bindStatusCard(holder, prescription);
		
		return view;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
		CPrescription prescription;
		String message;
		
		prescription = prescriptions.get(i);
		// The same type test as in bindStatusCard, so the dialog matches the wording already shown
		// on the card.
		if (type != null && type.equals(StatusListAdapter.TYPE_STATUS)) {
			
			// STATUS CHECK
			message = StatusMappings.getLongStatusMessage(context, prescription, base.params.rxLookSecurityCodeType);
			// An empty title leaves the dialog with just the message and its single button.
			showMessageDialog("", message);

		} else {

			// REFILL CHECK
			message = StatusMappings.getLongRefillMessage(context, prescription, base.params.rxLookSecurityCodeType);
			showMessageDialog("", message);

		}
	}
	
	/**
	 * Every view gets its text or visibility set on each call, so nothing from an earlier binding
	 * leaks into a recycled row.
	 */
	public final void bindStatusCard(StatusCardHolder holder, CPrescription prescription) {
		String message;
		String copay;
		int image;
		
		holder.drugName.setText(prescription.DrugName);		
		
		// A recycled row that an earlier binding hid is shown again when this prescription has a date.
		if (prescription.LastFillDate != null) {
			holder.lastFillDate.setText(base.MsgOvr.getString(context, R.string.RxInfo_LastFilledOn) + " "+prescription.getFormattedLastFillDate());
			holder.lastFillDate.setVisibility(View.VISIBLE);
		} else 
			holder.lastFillDate.setVisibility(View.GONE);
		
		holder.rxNumber.setText(base.MsgOvr.getString(context, R.string.RxNum) + " " + prescription.RxNumber); 

		// Copay is a count of cents, e.g. 1250 shows as 12.50 in the default locale's currency.
		copay = NumberFormat.getCurrencyInstance().format(prescription.Copay / 100.0);
		holder.copay.setText(base.MsgOvr.getString(context,R.string.copay) + " " + copay);
		
		// The copay text is always filled in but stays visible only for status cards, when
		// base.params.showCopayOnStatusCheck is on and the status code is "D"; in every other case
		// it is hidden.
		if (type != null && type.equals(StatusListAdapter.TYPE_STATUS) && base.params.showCopayOnStatusCheck && prescription.Status.equals("D")) {
			holder.copay.setVisibility(View.VISIBLE);
		} else  {
			holder.copay.setVisibility(View.GONE);
		}
		
		// The short message and the icon come from the same status code and the same branch, so
		// they always describe the same status.
		if (type != null && type.equals(StatusListAdapter.TYPE_STATUS)) {
			// STATUS CHECK
			message = StatusMappings.getShortStatusMessage(context, prescription.Status, base.params.rxLookSecurityCodeType);
			image = StatusMappings.getStatusIcon(prescription.Status);	
		} else {		
			// REFILL CHECK
			message = StatusMappings.getShortRefillMessage(context, prescription.Status, base.params.rxLookSecurityCodeType);
			image = StatusMappings.getRefillIcon(prescription.Status);
		}
		
		holder.status.setText(message);
		holder.statusImage.setImageResource(image);
		// The more-info view gets its background from the shared image manager under the
		// "bluebutton" key on every bind.
		holder.moreInfo.setBackgroundDrawable(base.imageMgr.lookup("bluebutton"));
	}
	
	public static class StatusCardHolder {
		public TextView drugName;
		public TextView lastFillDate;
		public TextView rxNumber;
		public TextView status;
		public TextView copay;
		public TextView moreInfo;
		public ImageView statusImage;
	}
	
	/**
	 * The neutral button's listener does nothing because AlertDialog closes itself when a button
	 * is pressed; setCancelable also lets back close it.
	 */
	public final void showMessageDialog(String title, String message) {
		new AlertDialog.Builder(context).
		setMessage(message).
		setTitle(title).
		setCancelable(true).
	    setNeutralButton(R.string.R29030, 
	    	new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton){}
	    	}).
	    show();		
	}
}
