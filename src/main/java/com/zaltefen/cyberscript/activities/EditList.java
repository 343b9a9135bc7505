/*
 * Shows the user's profiles and their prescriptions in a CardListFragment, and routes taps in the
 * list to prescription lookup, patient info, deletion or adding a prescription. Each onResume
 * resets the list and asks user.loadProfiles for data. The callback hands that data to
 * showProfiles, which builds and wires the ProfileListAdapter on its first call and afterwards
 * only swaps in the new profiles. Deletions pass through user, scheduleMgr and imageMgr in turn,
 * then redraw from user.getProfiles(), so the list shows the state those shared objects hold.
 */
package com.zaltefen.cyberscript.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.adapters.ProfileListAdapter;
import com.zaltefen.cyberscript.fragments.CardListFragment;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.CProfile;
import com.zaltefen.cyberscript.models.CUser;
import com.zaltefen.cyberscript.services.RxLookupSvc;
import com.yalehealth.cyberscript.R;

import java.util.Calendar;
import java.util.List;

public class EditList extends base {

    public ProfileListAdapter adapter;
    public Toast toast;

    /**
     * Inflates the editlist layout and fills its background, logo, header and footer from imageMgr
     * drawables and MsgOvr strings.
     */
    public final void initViews()    {
        View view = getLayoutInflater().inflate(R.layout.editlist, null);
        view.setBackgroundDrawable(imageMgr.lookup("background"));
        setContentView(view);

        // Set AIS logo
        ImageView imageView = (ImageView) findViewById(R.id.aislogo_editList);
        imageView.setImageDrawable(imageMgr.lookup("aislogo"));

        // Set header text
        TextView editlistLabel = (TextView)findViewById(R.id.ListHeaderLabel);
        editlistLabel.setText(MsgOvr.getString(this, R.string.R40047));

        // Set footer text
        Calendar c = Calendar.getInstance();
        TextView footer_text = (TextView) findViewById(R.id.EditListFooter);
        String footer = MsgOvr.getString(this, R.string.CyberScriptFooter);
        // The [YEAR] token in the footer string is replaced by the current year from Calendar.
        footer_text.setText(footer.replace("[YEAR]", String.valueOf(c.get(Calendar.YEAR))));
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        CardListFragment fragment = (CardListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.editList_prescriptionList);
        // The list is reset before each reload, and the new data arrives later through the
        // callback below.
        fragment.resetList();

        user.loadProfiles(this, new CUser.LoadProfilesCallback() {
            @Override
            public void onLoad(List<CProfile> profiles, String error) {
                // If isActivityRunning is false when the callback runs, the result is dropped, so
                // nothing updates a screen that is no longer running.
                if (!isActivityRunning)
                    return;

                // An error takes precedence over any profiles: it is shown as a long toast, and
                // the list stays as resetList left it.
                if (error != null) {
                    Toast.makeText(EditList.this, error, Toast.LENGTH_LONG).show();
                    return;
                }

                showProfiles(profiles);
            }
        });
    }

    /**
     * The prescription leaves user's data, its RxNumber leaves scheduleMgr, and the scheduler
     * restarts without it. Its Ndc pill image then leaves the cache, and the list redraws from
     * user.getProfiles().
     */
    public final void removePrescription(CPrescription prescription) {
        user.removePrescription(prescription);
        scheduleMgr.removeRxNumber(prescription.RxNumber);
        scheduleMgr.startScheduler(this);
        imageMgr.removePillImageFromCache(prescription.Ndc);
        showProfiles(user.getProfiles());
    }

    public final void showProfiles(List<CProfile> profiles) {
        CardListFragment fragment = (CardListFragment) getSupportFragmentManager().findFragmentById(R.id.editList_prescriptionList);

        // Once built, the adapter is kept for the life of the activity. Later calls only hand it
        // new profiles and ask the fragment to show the list, so the listeners below are set up
        // once.
        if (adapter != null) {
            adapter.setProfiles(profiles);
            fragment.showList();
            return;
        } 

        // With no fragment there is nowhere to put the list, and adapter stays null, so a later
        // call tries to build it again.
        if (fragment == null) return;

        adapter = new ProfileListAdapter(this, user.getProfiles());
        adapter.setShowItemOptions(true);
        // Patient details appear on the cards only when params.isProfileMode is set.
        adapter.setShowPatientInfo(params.isProfileMode);

        adapter.setOnPrescriptionOptionSelectedListener(new ProfileListAdapter.OnPrescriptionOptionSelectedListener() {
            @Override
            public void onPrescriptionOptionSelected(CPrescription prescription, String option) {
                // Options are matched with equals against the adapter's string constants, and any
                // other option is ignored.
                if (option.equals(ProfileListAdapter.PRESCRIPTION_INFO))
                    lookupPrescription(prescription);
                else if (option.equals(ProfileListAdapter.UNCLAIMED_PRESCRIPTION_DELETE))
                    removePrescription(prescription);
            }
        });

        adapter.setOnProfileOptionSelectedListener(new ProfileListAdapter.OnProfileOptionSelectedListener() {
            @Override
            public void onProfileOptionSelected(CProfile profile, String option) {
                if (option.equals(ProfileListAdapter.PROFILE_INFO)) {
                    showProfileInfo(profile);
                } else if (option.equals(ProfileListAdapter.PROFILE_DELETE)) {
                    removeProfile(profile);
                }
            }
        });


        adapter.setOnImageSelectedHandler(new ProfileListAdapter.OnImageSelectedListener() {
            @Override
            public void onImageSelected(CPrescription prescription) {
                showFullscreenImage(prescription);
            }
        });

        adapter.setOnPrescriptionSelectedListener(new ProfileListAdapter.OnPrescriptionSelectedListener() {
            @Override
            public void onPrescriptionSelected(CPrescription prescription) {
                lookupPrescription(prescription);
            }
        });

        adapter.setOnProfileSelectedListener(new ProfileListAdapter.OnProfileSelectedListener() {
            @Override
            public void onProfileSelected(CProfile profile) {
                showProfileInfo(profile);
            }
        });

        adapter.setOnAddNewPrescriptionListener(new ProfileListAdapter.OnAddNewPrescriptionListener() {
            @Override
            public void onAddNewPrescription() {
                openAddPrescription();
            }
        });

        fragment.buildList(adapter);
    }

    public final void removeProfile(CProfile profile) {
        user.removeProfile(this, profile);
        // The loop reads profile.Prescriptions after user.removeProfile, so it relies on the
        // passed object still holding its prescriptions. Each RxNumber is dropped from the
        // schedule and each Ndc image from the cache.
        for (CPrescription prescription : profile.Prescriptions) {
            scheduleMgr.removeRxNumber(prescription.RxNumber);
            imageMgr.removePillImageFromCache(prescription.Ndc);
        }
        // The scheduler restarts once, after all the numbers are removed, not once per
        // prescription.
        scheduleMgr.startScheduler(this);
        showProfiles(user.getProfiles());
    }

    public final void openAddPrescription() {
        startActivity(new Intent(this, AddNewPrescription.class));
    }
    
    public final void lookupPrescription(CPrescription prescription) {
        // updateRxData reports through the callback. onError passes its message on, onSuccess
        // passes the first returned prescription, and both paths end in showPrescriptionInfo.
        prescription.updateRxData(this, new RxLookupSvc.RxLookupCallback() {
            @Override
            public void onError(String error) {
                showPrescriptionInfo(null, error);
            }

            @Override
            public void onSuccess(List<CPrescription> result) {
                showPrescriptionInfo(result.get(0), null);
            }
        });
    }

    public final void showPrescriptionInfo(CPrescription prescription, String error) {
        // A prescription that came back can still carry a lookup error, and getLookupError
        // replaces the error argument. Only when that yields null does the info screen open.
        if (prescription != null)
            error = prescription.getLookupError(this);

        if (error != null) {
            // Cancelling the previous toast keeps repeated failed lookups from queuing one long
            // toast after another.
            if (toast != null) toast.cancel();
            toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
            toast.show();
        } else {
            Intent intent = new Intent(this, RxInfo.class);
            // Only the RxNumber travels to RxInfo, under the "PrescriptionNumber" key.
            intent.putExtra("PrescriptionNumber", prescription.RxNumber);
            startActivity(intent);
        }
    }

    public final void showProfileInfo(CProfile profile) {
        // A profile without a Patient does nothing when chosen for info.
        if (profile.Patient == null) return;

        Intent intent = new Intent(this, PatientInfo.class);
        intent.putExtra("Name", profile.Patient.Name);
        intent.putExtra("Phone", profile.Patient.Phone);
        startActivity(intent);
    }

}
