/*
 * Shows patient profiles as cards and lets the host react to two kinds of user action: tapping a
 * card and picking an entry from the card's overflow menu. getView reuses recycled card views
 * through ProfileViewHolder and passes each one to bindView. bindView fills in the name and
 * contact text and installs a menu click handler tied to that row's profile. The menu labels are
 * localized strings kept in static fields, and those same strings are what reach
 * OnOptionSelectedListener, so callers identify the chosen option by comparing against those
 * fields.
 */
package com.zaltefen.cyberscript.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.CPatient;
import com.zaltefen.cyberscript.models.CProfile;
import com.zaltefen.cyberscript.ui.ListOptionsPopup;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.List;

public class ProfileSettingsListAdapter extends CardListAdapter {

    /**
     * These are static, so every construction overwrites them for all instances with strings for
     * the latest context; option handlers compare the string they receive against these fields.
     */
    public static String EDIT_LIST_DELETE;
    public static String EDIT_LIST_CHANGE;
    public static String EDIT_LIST_CLAIM;

    public LayoutInflater inflater;
    public Context context;
    public List<CProfile> profiles;
    public OnPatientSelectedListener patientListener;
	public OnOptionSelectedListener optionListener;

    public ProfileSettingsListAdapter(Context context, List<CProfile> data) {
        inflater = LayoutInflater.from(context);
        this.context = context;

        EDIT_LIST_DELETE = base.MsgOvr.getString(context, R.string.popup_delete);
        EDIT_LIST_CHANGE = base.MsgOvr.getString(context, R.string.popup_change);
        EDIT_LIST_CLAIM = base.MsgOvr.getString(context, R.string.popup_import);

        // A null list becomes an empty one, so getCount and the position checks never dereference
        // null.
        profiles = data;
        if (profiles == null) {
            profiles = new ArrayList<CProfile>();
        }
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    @Override
    public CProfile getItem(int position) {
        // Positions at or past the end yield null rather than throwing.
        CProfile profile = null;
        if (position < profiles.size()) {
            profile = profiles.get(position);
        }

        return profile;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ProfileViewHolder viewHolder;
		View view = convertView;
        // Recycled views already carry their holder in the tag, so the findViewById lookups run
        // once per inflated card.
        if (view == null) {
            // Create view
            view = inflater.inflate(R.layout.patient_card, null);

            // Create holder
            viewHolder = new ProfileViewHolder();
            viewHolder.titleView = (TextView) view.findViewById(R.id.patientCard_title);
            viewHolder.contactView = (TextView) view.findViewById(R.id.patientCard_contactViaLabel);
            viewHolder.moreButton = (ImageButton) view.findViewById(R.id.patientCard_moreOptionsBtn);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ProfileViewHolder) view.getTag();
        }

        // Bind data
        if (position < profiles.size()) {
            // Binding is skipped for a position past the list, which leaves a recycled view
            // showing its old contents.
            bindView(viewHolder, profiles.get(position));
        }

        return view;
    }
	
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are forwarded only for positions inside the list, and only once a listener has been
        // set.
        if (position < profiles.size() && patientListener != null)
            patientListener.onProfileSelected(profiles.get(position));
    }

    public interface OnPatientSelectedListener {
        public void onProfileSelected(CProfile profile);
    }
	
	public interface OnOptionSelectedListener {
        public void onOptionSelected(CProfile profile, String option);
    }
	
	public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        this.optionListener = listener;
    }

    public void setOnPatientListener(OnPatientSelectedListener listener) {
        this.patientListener = listener;
    }

    /**
     * A fresh click listener is set on every bind because a recycled view's button would otherwise
     * still open the menu for the profile it showed before.
     */
    public final void bindView(final ProfileViewHolder viewHolder, final CProfile profile) {
        viewHolder.titleView.setText(profile.Patient.Name);

        // Claimed profiles show their contact details; unclaimed ones show the localized
        // not-claimed text instead.
        if (profile.isClaimed()) {
            viewHolder.contactView.setText(describeContact(profile.Patient));
        } else {
            viewHolder.contactView.setText(base.MsgOvr.getString(context, R.string.profile_not_claimed));
        }

        viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A claimed profile offers EDIT_LIST_CHANGE and EDIT_LIST_DELETE, and an unclaimed
                // one offers EDIT_LIST_CLAIM and EDIT_LIST_DELETE; isClaimed is checked at click
                // time rather than at bind time.
                List<String> options = new ArrayList<String>();
                if (profile.isClaimed()) {
                    options.add(EDIT_LIST_CHANGE);
                } else {
                    options.add(EDIT_LIST_CLAIM);
                }
                options.add(EDIT_LIST_DELETE);
                ListOptionsPopup popup = new ListOptionsPopup(context, options, new ListOptionsPopup.ListOptionsHandler() {
                    @Override
                    public void handleOption(String option) {
                        // Selections made while no listener is set are dropped.
                        if (optionListener != null)
                            optionListener.onOptionSelected(profile, option);
                    }
                });
                popup.show(v);
            }
        });
    }

    /**
     * Builds two lines, the method and then the address; a patient set to SMS, for example, yields
     * "Contact via SMS" and then the formatted phone number on the next line. Phone and SMS both
     * read Phone, while email reads Email unformatted. Any ContactVia value other than these three
     * returns the single line "Do not contact".
     */
    public final String describeContact(CPatient patient) {
        String via = "", contact = "";
        if (patient.ContactVia.equals(CPatient.CONTACT_VIA_PHONE)) {
            via += "Contact via " + "Phone";
            contact += base.FormatPhoneNum(patient.Phone);
        } else if (patient.ContactVia.equals(CPatient.CONTACT_VIA_SMS)) {
            via += "Contact via " + "SMS";
            contact += base.FormatPhoneNum(patient.Phone);
        } else if (patient.ContactVia.equals(CPatient.CONTACT_VIA_EMAIL)) {
            via += "Contact via " + "Email";
            contact += patient.Email;
        } else {
            return "Do not contact";
        }
        return via + "\n" + contact;
    }

    public static class ProfileViewHolder {
        public TextView titleView;
        public TextView contactView;
        public ImageButton moreButton;
    }
}
