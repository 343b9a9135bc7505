/*
 * Collects a shipping address and a billing card for a refill order, then writes the choices to
 * RefillRequest and shared flags before opening OrderDetail. Each of two spinners lists entries
 * the user added on this screen first, then billingMgr's stored entries, then billingMgr's allowed
 * default options. Choosing a shipping entry reloads the card spinner for that address. Entering a
 * new address or card opens a dialog; onAddressEntered or onCreditCardEntered prepends the result
 * to a session list and rebuilds the matching spinner. Each rebuild clears shippingSelected or
 * billingSelected, and proceedToOrder will not continue until both are set again.
 */
package com.zaltefen.cyberscript.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.BillingMgr.DefaultOption;
import com.zaltefen.cyberscript.adapters.SpinnerWithTitleAdapter;
import com.zaltefen.cyberscript.fragments.AddressEntryFragment;
import com.zaltefen.cyberscript.fragments.CreditCardEntryFragment;
import com.zaltefen.cyberscript.models.Address;
import com.zaltefen.cyberscript.models.CreditCard;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GetBillingInfo extends base implements AddressEntryFragment.AddressEntryListener,
                                                    CreditCardEntryFragment.CreditCardEntryListener {

    /**
     * Addresses entered on this screen, newest first. The whole list goes to loadShippingOptions,
     * so these stay ahead of billingMgr's addresses on every rebuild.
     */
    public List<Address> shippingAddresses;
    public Address shippingAddress;

    /**
     * Cards entered on this screen with their billing addresses, newest first, kept ahead of
     * billingMgr's cards in the card spinner.
     */
    public List<CreditCardPair> billingPairs;
    /**
     * Null means no card is chosen: a default billing option was picked, a new-card dialog was
     * opened, or billing is empty and that is allowed.
     */
    public CreditCardPair selectedCardPair;

    /**
     * Set only by a spinner selection or by allowed empty billing, and cleared whenever the
     * matching spinner is rebuilt.
     */
    public boolean billingSelected;
    public boolean shippingSelected;

    public Toast toast;
    public DialogFragment dialogFragment;

    /**
     * Pairs a card with the billing address entered along with it; toCardPairs gives cards from
     * billingMgr a null address.
     */
    public class CreditCardPair {
        public CreditCard billingCard;
        public Address billingAddress;

        public CreditCardPair(CreditCard card, Address address) {
            billingCard = card;
            billingAddress = address;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With skipAllMailAndBillingInfo set, no views are built: the address is marked as on
        // file, OrderDetail opens, and finish takes this activity off the back stack.
        if (params.skipAllMailAndBillingInfo) {
            Shipping_Address_On_File = "1";
            startActivity(new Intent(this, OrderDetail.class));
            finish();
            return;
        }

        initLayout();
        
        // The session lists must exist before the spinners are filled, because the shipping
        // listener passes billingPairs on to loadBillingCards.
        shippingAddresses = new ArrayList<Address>();
        billingPairs = new ArrayList<CreditCardPair>();
        
        loadShippingOptions(null);
        // The first card load passes a null address and no entered pairs.
        loadBillingCards(null, null);
        
        bindContinueButton();
    }

    @Override
    public void onPause() {
        super.onPause();
        // dismiss an open entry dialog when leaving
        if (dialogFragment != null && dialogFragment.isVisible()) {
                dialogFragment.dismiss();
        }
    }

    public final void bindContinueButton() {
        Button continueButton = findViewById(R.id.getBillingInfo_continueBtn);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceedToOrder();
            }
        });
    }

    public final void proceedToOrder() {
        // When something is missing, the warning names billing only if shipping is already chosen.
        // With both missing, the shipping warning is shown.
        if (!billingSelected || (!shippingSelected)) {
            if (toast != null) toast.cancel();
            toast = Toast.makeText(this, shippingSelected ?
                    MsgOvr.getString(this, R.string.enter_billing_info_warning) :
                    MsgOvr.getString(this, R.string.enter_shipping_address_warning),
                    Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // With no card, Company_Charge_Account becomes "2" when company_charge_account_opt is 2
        // and "1" otherwise. With a card, it becomes "0", and the card and its billing address are
        // stored on RefillRequest.
        if (selectedCardPair == null) {
            if(params.company_charge_account_opt == 2)
            {
                Company_Charge_Account = "2";
            } else {
                Company_Charge_Account = "1";
            }
        } else {
            Company_Charge_Account = "0";
            RefillRequest.setBillingCard(selectedCardPair.billingCard);
            RefillRequest.setBillingAddress(selectedCardPair.billingAddress);
        }
        
        // This check runs after the branch above, so option 2 always ends as "2": a chosen card
        // with option 2 goes to "0", then to "2".
        if(params.company_charge_account_opt == 2)
        {
            Company_Charge_Account = "2";
        }

        RefillRequest.setShippingAddress(shippingAddress);

        // A null address, from the on-file option or an address entry that returned null, marks
        // the address as on file.
        if (shippingAddress == null) {
            Shipping_Address_On_File = "1";
        } else {
            Shipping_Address_On_File = "0";
        }

        // The linked prescription number from billingMgr is stored on RefillRequest. A null
        // result, or no card at all, sets IsMailOrderWithoutLinkedCC.
        if (selectedCardPair != null) {
            String linkedPrescriptionNum = billingMgr.getLinkedPrescription(selectedCardPair.billingCard, shippingAddress);
            RefillRequest.setLinkedPrescriptionNum(linkedPrescriptionNum);
            IsMailOrderWithoutLinkedCC = linkedPrescriptionNum == null;
        } else {
            IsMailOrderWithoutLinkedCC = true;
        }

        Billing_Shipping_Same_Address = "0";
        if(selectedCardPair != null) {
            // The same-address flag is set only when a chosen card's billing address equals, by
            // Address.equals, a non-null shipping address. Cards from billingMgr carry a null
            // address, so only cards entered on this screen can match.
            if(null!=shippingAddress && shippingAddress.equals(selectedCardPair.billingAddress)) {
                Billing_Shipping_Same_Address = "1";
            }
        }

        Intent intent = new Intent(this, OrderDetail.class);
        startActivity(intent);
    }

    /**
     * Rebuilds the shipping spinner from billingMgr's addresses for RefillRequest's prescription
     * numbers. newAddresses go in front and the allowed default options after, and each rebuild
     * clears shippingSelected.
     */
    public final void loadShippingOptions(List<Address> newAddresses) {
        shippingSelected = false;
        final Spinner shippingDropDown = findViewById(R.id.getBillingInfo_addressDropDown);
        
        List<Address> fullShippingAddresses = billingMgr.getShippingAddresses(RefillRequest.getPrescriptionNums());
        // addAll at index 0 keeps the entered addresses first and in their own order, newest at
        // the front.
        if (newAddresses != null) {
            fullShippingAddresses.addAll(0, newAddresses);
        }
        final List<DefaultOption> options = billingMgr.getAllowedShippingOptions();

        List<String> shippingOptionsText = new ArrayList<String>();
        for (Address address : fullShippingAddresses) {
            shippingOptionsText.add(address.toLabel());
        }
        for (DefaultOption option : options) {
            shippingOptionsText.add(option.getName(this));
        }

        // With no addresses and no options the order cannot go on, so the spinner and the continue
        // button are disabled and no adapter is set.
        if (shippingOptionsText.isEmpty()) {
            Toast.makeText(this, MsgOvr.getString(this, R.string.getBillingInfo_shippingAddressError), Toast.LENGTH_LONG).show();
            shippingDropDown.setEnabled(false);
            findViewById(R.id.getBillingInfo_continueBtn).setEnabled(false);
            return;
        }

        // The listener maps each position through fullShippingAddresses. Positions past the
        // addresses fall onto the default options, so with 2 addresses position 3 is options[1].
        SpinnerWithTitleAdapter adapter = new SpinnerWithTitleAdapter(this, R.layout.spinnerlayout,
                shippingOptionsText,
                MsgOvr.getString(this, R.string.shipping_address_drop_down_title),
                new SpinnerWithTitleAdapter.OnSpinnerItemSelectedListener() {
                    @Override
                    public void onSpinnerItemSelected(String item, int position) {
                        shippingSelected = true;
                        // Choosing an address reloads the cards for it. Choosing a default option
                        // first reloads cards for a null address, then applies the option, which
                        // may open the address dialog.
                        if (position < fullShippingAddresses.size()) {
                            shippingAddress = fullShippingAddresses.get(position);
                            loadBillingCards(shippingAddress, billingPairs);
                        }
                        else {
                            loadBillingCards(null, billingPairs);
                            selectShippingOption(options.get(position - fullShippingAddresses.size()));
                        }
                    }
                });
        shippingDropDown.setAdapter(adapter);
        // The adapter is both the row source and the selection listener, so the listener above
        // decides what each row means.
        shippingDropDown.setOnItemSelectedListener(adapter);
        // set selection to newly added shipping address
        if (newAddresses != null && (!newAddresses.isEmpty()))
            shippingDropDown.setSelection(1);
    }

    /**
     * Rebuilds the card spinner for the given shipping address: newPairs go in front of
     * billingMgr's cards, and the allowed default options go last. Each rebuild clears
     * billingSelected and makes the spinner visible again, in case an earlier empty load hid it.
     */
    public final void loadBillingCards(Address shippingAddress, List<CreditCardPair> newPairs) {
        billingSelected = false;
        final Spinner creditCardDropDown = findViewById(R.id.getBillingInfo_cardDropDown);
        TextView cardDropDownTitle = findViewById(R.id.getBillingInfo_billingTitle);
        creditCardDropDown.setVisibility(View.VISIBLE);
        cardDropDownTitle.setVisibility(View.VISIBLE);

        List<CreditCardPair> fullCardPairs = toCardPairs(billingMgr.getCreditCards(shippingAddress,
                RefillRequest.getPrescriptionNums()));
        if (newPairs != null) {
            fullCardPairs.addAll(0, newPairs);
        }
        final List<DefaultOption> options = billingMgr.getAllowedBillingOptions();
        List<String> billingOptionsText = new ArrayList<String>();
        for (CreditCardPair pair : fullCardPairs) {
            billingOptionsText.add(pair.billingCard.toTitle());
        }

        for (DefaultOption option : options) {
            billingOptionsText.add(option.getName(this));
        }

        // When there is nothing to list, billingMgr.AllowEmptyBilling decides. If false, the
        // spinner and the continue button are disabled; if true, billing counts as chosen with no
        // card, and the spinner and its title are hidden.
        if (billingOptionsText.isEmpty()) {
            if(!billingMgr.AllowEmptyBilling())
            {
                Toast.makeText(this, MsgOvr.getString(this, R.string.getBillingInfo_billingAddressError),
                        Toast.LENGTH_LONG).show();
                creditCardDropDown.setEnabled(false);
                findViewById(R.id.getBillingInfo_continueBtn).setEnabled(false);
                return;
            }
            else
            {
                selectedCardPair = null;
                billingSelected = true;
                creditCardDropDown.setVisibility(View.GONE);
                cardDropDownTitle.setVisibility(View.GONE);
            }
        }

        SpinnerWithTitleAdapter adapter = new SpinnerWithTitleAdapter(getApplicationContext(), R.layout.spinnerlayout,
                billingOptionsText,
                MsgOvr.getString(this, R.string.billing_info_drop_down_title),
                new SpinnerWithTitleAdapter.OnSpinnerItemSelectedListener() {
                    @Override
                    public void onSpinnerItemSelected(String item, int position) {
                        billingSelected = true;
                        // Positions below fullCardPairs.size() pick a card pair, and higher ones
                        // map onto the options; with 3 pairs, position 4 is options[1].
                        if (position < fullCardPairs.size())
                            selectedCardPair = fullCardPairs.get(position);
                        else
                            selectBillingOption(options.get(position - fullCardPairs.size()));
                    }
                });
        creditCardDropDown.setAdapter(adapter);
        creditCardDropDown.setOnItemSelectedListener(adapter);

        // set selection to newly added credit card
        if (newPairs != null && !newPairs.isEmpty())
            creditCardDropDown.setSelection(1);
    }

    /**
     * Wraps each stored card with a null billing address, so these pairs never match a shipping
     * address in proceedToOrder.
     */
    public final List<CreditCardPair> toCardPairs(List<CreditCard> cards) {
        List<CreditCardPair> result = new ArrayList<CreditCardPair>();
        for (CreditCard card : cards)
            result.add(new CreditCardPair(card, null));
        return result;
    }

    /**
     * Both handled options clear shippingAddress, and for AddressEnterNew the dialog's result
     * arrives in onAddressEntered. Any other option leaves shippingAddress as it was.
     */
    public final void selectShippingOption(DefaultOption option) {
        if (option == DefaultOption.AddressOnFile) {
            shippingAddress = null;
        } else if (option == DefaultOption.AddressEnterNew) {
            shippingAddress = null;
            AddressEntryFragment fragment = AddressEntryFragment.newInstance(MsgOvr.getString(this, R.string.shippingAddress));
            fragment.setListener(this);
            dialogFragment = fragment;
            dialogFragment.show(getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * Both handled options clear selectedCardPair. BillingEnterNew passes the current
     * shippingAddress to the card dialog, and onCreditCardEntered handles the card that comes
     * back.
     */
    public final void selectBillingOption(DefaultOption option) {
        if (option == DefaultOption.BillingOnFile) {
            selectedCardPair = null;
        } else if (option == DefaultOption.BillingEnterNew) {
            selectedCardPair = null;
            dialogFragment = CreditCardEntryFragment.newInstance(shippingAddress);
            dialogFragment.show(getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * Inflates get_billing_info and sets the background, logo and continue-button drawables from
     * imageMgr. The footer's [YEAR] is replaced by the current year.
     */
    public final void initLayout() {
        View view = getLayoutInflater().inflate(R.layout.get_billing_info, null);

        view.setBackgroundDrawable(imageMgr.lookup("background"));
        setContentView(view);

        // Set cyber script logo
        ImageView imageView = (ImageView) findViewById(R.id.getBillingInfo_logo);
        imageView.setImageDrawable(imageMgr.lookup("aislogo"));
        
        // Set background of continue button
        Button continueButton = (Button)findViewById(R.id.getBillingInfo_continueBtn);
        continueButton.setBackgroundDrawable(imageMgr.lookup("buttonback2"));
        
        // Set footer text
        Calendar c = Calendar.getInstance();
        TextView footer = (TextView) findViewById(R.id.getBillingInfo_footer);
        String footerText = MsgOvr.getString(this, R.string.CyberScriptFooter);
        footer.setText(footerText.replace("[YEAR]", String.valueOf(c.get(Calendar.YEAR))));

        setContentView(view);
    }

    @Override
    public void onAddressEntered(Address address) {
        shippingAddress = address;
        if (address != null)
            shippingAddresses.add(0, address);
        loadShippingOptions(shippingAddresses);
    }

    @Override
    public void onCreditCardEntered(CreditCard creditCard, Address address) {
        selectedCardPair = new CreditCardPair(creditCard, address);
        if (creditCard != null) {
            billingPairs.add(0, selectedCardPair);
        }
        loadBillingCards(shippingAddress, billingPairs);
    }
}
