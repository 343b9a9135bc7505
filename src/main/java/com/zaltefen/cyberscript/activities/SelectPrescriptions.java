/*
 * Shows the prescriptions from the user's profiles as a selectable card list, with patient info
 * off and hidden items not allowed. Tapping a pill image opens it full screen. Continue checks the
 * number chosen against params.MaxOrderQty and then against zero. It then passes an ArrayList of
 * the chosen prescriptions to CheckStatusList when SelectContext is "Status", and to
 * OrderDetailList for any other value.
 */
package com.zaltefen.cyberscript.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.adapters.ProfileListAdapter;
import com.zaltefen.cyberscript.fragments.CardListFragment;
import com.zaltefen.cyberscript.models.CPrescription;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Lets the user choose prescriptions from the list, then opens CheckStatusList (SelectContext
 * "Status") or OrderDetailList (SelectContext "Refill") with the chosen ones.
 */
public class SelectPrescriptions extends base {

    public static final String SELECT_CONTEXT_KEY = "SelectContext";
    public String selectContext;
    public ProfileListAdapter listAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout comes first because the list fragment is declared in it and is looked up
        // further down.
        initLayout();

        // Only the exact string "Status" leads to CheckStatusList; any other value leads to
        // OrderDetailList.
        selectContext = getIntent().getStringExtra(SELECT_CONTEXT_KEY);

        listAdapter = new ProfileListAdapter(this, user.getProfiles());
        listAdapter.setOnImageSelectedHandler(new ProfileListAdapter.OnImageSelectedListener() {
            @Override
            public void onImageSelected(CPrescription pres) {
                showFullscreenImage(pres);
            }
        });
        listAdapter.setSelectable(true);
        listAdapter.setShowPatientInfo(false);
        listAdapter.setAllowShowHidden(false);

        CardListFragment prescriptionList = (CardListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.selectPrescriptions_prescriptionList);
        // The fragment comes from the inflated layout, so it exists once initLayout has run;
        // buildList hands the configured adapter to it.
        prescriptionList.buildList(listAdapter);
    }

    public void continueBtnHandler(View view) {
        List<CPrescription> selectedPres = listAdapter.getSelectedPrescriptions();

        // Same checks as the refill notification: the upper limit first, then the empty case.
        if (selectedPres.size() > params.MaxOrderQty) {
            Toast.makeText(this, MsgOvr.getString(this, R.string.MaxQtyWarning).replace("MAX_QTY", Integer.toString(params.MaxOrderQty)), Toast.LENGTH_LONG).show();
            return;
        }
        // An empty selection gets its own warning instead of opening an empty list.
        if (selectedPres.size() == 0) {
            Toast.makeText(this, MsgOvr.getString(this, R.string.PresSelectWarning), Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent;
        if (selectContext.equals("Status")) {
            intent = new Intent(this, CheckStatusList.class);
            // The selection is copied into an ArrayList because putExtra takes a Serializable, and
            // a plain List type does not guarantee that.
            intent.putExtra(CheckStatusList.RX_KEY, new ArrayList<CPrescription>(selectedPres));
        } else {
            intent = new Intent(this, OrderDetailList.class);
            intent.putExtra(OrderDetailList.RX_KEY, new ArrayList<CPrescription>(selectedPres));
        }
        // This screen stays underneath, so pressing back returns to the selection with the same
        // choices.
        startActivity(intent);
    }

    public final void initLayout() {
        View view = getLayoutInflater().inflate(R.layout.select_prescriptions, null);
        view.setBackgroundDrawable(imageMgr.lookup("background"));
        setContentView(view);

        ImageView logo = (ImageView) findViewById(R.id.aislogo_selectPrescriptions);
        logo.setImageDrawable(imageMgr.lookup("aislogo"));

        TextView label = (TextView) findViewById(R.id.selectPrescriptions_label);
        label.setText(MsgOvr.getString(this, R.string.SelectPrescriptions));

        Button continueBtn = (Button) findViewById(R.id.selectPrescriptions_continueBtn);
        // The button background comes from the "buttonback2" image in the cache and is null when
        // that image was never loaded.
        continueBtn.setBackgroundDrawable(imageMgr.lookup("buttonback2"));
        continueBtn.setText(MsgOvr.getString(this, R.string.Continue));

        Calendar cal = Calendar.getInstance();
        TextView footer = (TextView) findViewById(R.id.selectPrescriptionsFooter);
        footer.setText(MsgOvr.getString(this, R.string.CyberScriptFooter).replace("[YEAR]", String.valueOf(cal.get(Calendar.YEAR))));
    }
}
