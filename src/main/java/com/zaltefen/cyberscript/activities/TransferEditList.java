/*
 * Shows the outside prescriptions of the current transfer in a card list and collects the transfer
 * pharmacy's name and phone. The list is rebuilt in onResume, so changes made in AddNewTransfer
 * show up on return. On continue, the pharmacy fields and the selected transfers are checked, then
 * the user's own pharmacy is looked up asynchronously. On success the results are stored in the
 * shared base state and base.RefillRequest, and openBillingOrDetail opens OrderDetail for pickup
 * deliveries or GetBillingInfo otherwise. Lookup callbacks do nothing once isActivityRunning is
 * false.
 */
package com.zaltefen.cyberscript.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.Validator;
import com.zaltefen.cyberscript.adapters.TransferListAdapter;
import com.zaltefen.cyberscript.fragments.CardListFragment;
import com.zaltefen.cyberscript.models.CsPharmacy;
import com.zaltefen.cyberscript.models.TransferPrescription;
import com.zaltefen.cyberscript.services.PharmacyLookupSvc;
import com.yalehealth.cyberscript.R;

import java.util.Calendar;
import java.util.List;

public class TransferEditList extends base {

    /**
     * Replaced on every onResume; continueBtnHandler reads the selected transfers from it.
     */
    public TransferListAdapter listAdapter;

    /**
     * Static so that the lookup callback can reach the instance method.
     */
    public static void openNextScreen(TransferEditList activity) {
        activity.openBillingOrDetail();
    }

    public final void loadTransferList() {

        List<TransferPrescription> transfers = base.RefillRequest.getOutsidePrescriptions();

        // Build transfer list.
        CardListFragment list = (CardListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.transferEditList_transferList);
        // A new adapter is built on each call and replaces the previous one in the list fragment.
        listAdapter = new TransferListAdapter(this, transfers);

        // Handle the "Add New" action.
        listAdapter.setOnAddNewTransferListener(new TransferListAdapter.OnAddNewTransferListener() {

            @Override
            public void onAddNewTransfer() {
                goToAddNewTransfer();
            }
        });
        list.buildList(listAdapter);
    }

    /**
     * If the selected delivery type is Pick-Up, the user goes directly to the order detail
     * page.
     * Else, the user is required to enter billing information.
     */
    public final void openBillingOrDetail() {
        Intent intent;
        // Both pickup types skip billing; any other delivery method goes through GetBillingInfo
        // first.
        if (base.Delivery_Method.equals(base.DELIVERY_TYPE_PICKUP)
                || base.Delivery_Method.equals(base.DELIVERY_TYPE_OUTSIDE_PICKUP)) {
            intent = new Intent(this, OrderDetail.class);
        } else {
            intent = new Intent(this, GetBillingInfo.class);
        }
        startActivity(intent);
    }

    public void continueBtnHandler(View v) {
        // Get entered pharmacy info
        String pharmName = ((EditText) findViewById(R.id.transferEditList_pharmNameField))
                .getText().toString();
        String pharmPhone = ((EditText) findViewById(R.id.transferEditList_pharmPhoneField))
                .getText().toString();

        // Validation check
        String error = validatePharmacyInfo(pharmName, pharmPhone);
        // A non-null result is already the message to show, so it is displayed as is and the flow
        // stops.
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }

        // Make sure there is at least on transfer prescription selected.
        final List<TransferPrescription> transfers = listAdapter.getTransferPrescriptions();
        // At least one transfer prescription is required before anything is saved or looked up.
        if (transfers.isEmpty()) {
            Toast.makeText(this, MsgOvr.getString(this, R.string.R10008), Toast.LENGTH_LONG).show();
            return;
        }

        // Saved on the user before the lookup, so these values remain even if the lookup fails.
        base.user.setTransferPharmacyName(pharmName);
        base.user.setTransferPharmacyPhone(pharmPhone);

        // Proceed to the next screen (billing or detail), but first look up the user's pharmacy.
        final Button backBtn = (Button) findViewById(R.id.TX_BackToListBtn);
        // Disabled while the lookup is pending; both callbacks turn it back on.
        backBtn.setEnabled(false);
        PharmacyLookupSvc lookup = new PharmacyLookupSvc(this);

        lookup.lookup(base.user.getPharmacy().PharmNo, new PharmacyLookupSvc.PharmacyLookupCallback() {
            @Override
            public void onSuccess(final CsPharmacy pharmacy) {
                // The screen may have been left while the lookup was running; in that case the
                // result is dropped and no shared state changes.
                if (!isActivityRunning) {
                    return;
                }
                backBtn.setEnabled(true);
                // The lookup result supplies the pickup time and pickup pharmacy that later
                // screens read from the shared base state.
                base.Pickup_Time = pharmacy.XferPickUpTime;
                base.PickUpPharmacy = pharmacy;
                base.RefillRequest.setOutsidePharmacyName(pharmName);
                base.RefillRequest.setOutsidePharmacyPhone(pharmPhone);
                // The refill request is filled only after a successful lookup, right before moving
                // on.
                base.RefillRequest.setOutsideXfers(transfers);

                TransferEditList.openNextScreen(TransferEditList.this);
            }

            @Override
            public void onError(final String error) {
                if (!isActivityRunning) {
                    return;
                }
                backBtn.setEnabled(true);
                // Uses the application context to show the lookup error.
                Toast.makeText(TransferEditList.this.getApplicationContext(), error,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    public final void setupEditorActions() {
        final EditText name = (EditText) findViewById(R.id.transferEditList_pharmNameField);
        EditText phone = (EditText) findViewById(R.id.transferEditList_pharmPhoneField);
        phone.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done closes the keyboard and consumes the event; any other action falls back to
                // the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard();
                    return true;
                }
                return false;
            }
        });
    }

    public final void initLayout() {
        View view = getLayoutInflater().inflate(R.layout.transfereditlist, null);

        Window window = getWindow();
        // The background is set on the window, not on the inflated view as the other screens do.
        window.setBackgroundDrawable(base.imageMgr.lookup("background"));
        setContentView(view);

        ImageView logo = (ImageView) findViewById(R.id.TX_aislogo_editList);
        logo.setImageDrawable(base.imageMgr.lookup("aislogo"));

        Button goBackBtn = (Button) findViewById(R.id.TX_BackToListBtn);
        goBackBtn.setBackgroundDrawable(base.imageMgr.lookup("bigbutton"));

        Calendar cal = Calendar.getInstance();
        TextView footer = (TextView) findViewById(R.id.TX_EditListFooter);
        String footerText = MsgOvr.getString(this, R.string.CyberScriptFooter);
        footerText = footerText.replace("[YEAR]", String.valueOf(cal.get(Calendar.YEAR)));
        footer.setText(footerText);

    }


    /**
     * Goes to the add new transfer activity.
     */
    public void goToAddNewTransfer() {
        Intent i = new Intent(this, AddNewTransfer.class);
        // false marks this as an addition to an existing request rather than a new one.
        i.putExtra("IsNewRequest", false);
        startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
        setupEditorActions();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the list always reflects the current contents of
        // base.RefillRequest.
        loadTransferList();
    }

    /**
     * Validates the pharmacy information entered by the user.
     *
     * @param name  - The transfer pharmacy name.
     * @param phone - The phone number.
     * @return null if no problem, otherwise an error message to display.
     */
    public String validatePharmacyInfo(String name, String phone) {
        String msg = null;
        // Only an exactly empty name is rejected here; a name made only of spaces passes, unlike
        // in Transfer. The phone is checked only when the name passes.
        if (name == null || name.equals("")) {
            msg = MsgOvr.getString(this, R.string.R37017);
        } else if (phone == null || Validator.validate10DigitPhoneNum(phone) == false) {
            msg = MsgOvr.getString(this, R.string.invalid_10_digit_phone);
        }
        return msg;
    }
}
