/*
 * Lets the user choose how an order's prescriptions will reach them, such as store pickup, pickup
 * at another pharmacy, delivery or mail, and then starts the next order screen. onCreate reads the
 * order type and prescriptions from the intent and builds the list of choices. The choices come
 * from either the pharmacy's DeliveryList or its single-letter DeliveryOptions code, each filtered
 * by flags in params. With no choices the activity closes, with one it proceeds without showing
 * anything, and otherwise it builds radio buttons whose tags hold each choice's index. Continue
 * maps the checked tag back to a choice and writes the inherited Delivery_Method, Delivery_Index
 * and PickUpPharmacy fields. The locator result replaces the pharmacy field and shows its banner,
 * which onResume checks through pharmacyInfoShown.
 */
package com.zaltefen.cyberscript.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.BillingMgr;
import com.zaltefen.cyberscript.fragments.PharmacyInfoFragment;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.CsDelivery;
import com.zaltefen.cyberscript.models.CsPharmacy;
import com.zaltefen.cyberscript.ui.AutoBgButton;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DeliveryOptions extends base
{
    // Fields
    public static final String ORDER_TYPE_KEY = "OrderType";
    /**
     * Code here compares only against TYPE_REFILL, so any other order type value takes the
     * transfer paths in proceedToOrder and the flag choices in both builders.
     */
    public static final String TYPE_REFILL = "Refill";
    public static final String TYPE_TRANSFER = "Transfer";
    public static final String RX_KEY = "Prescriptions";

    /**
     * Built once in onCreate. continueBtnHandler matches each entry's index against the checked
     * radio's tag, so indices need to be distinct within the list for the match to be unambiguous.
     */
    public List<DeliveryChoice> deliveryChoices;
    public String orderType;
    public List<CPrescription> prescriptions;
    /**
     * Starts as the user's pharmacy and is replaced by the one returned from the locator.
     * continueBtnHandler compares its PharmNo with the user's to detect pickup at another store.
     */
    public CsPharmacy pharmacy;
    /**
     * Both fields are filled by applyCustomButtonConfig, and only for the first custom button.
     * They are read when that button's dialog is confirmed and stay empty strings until then.
     */
    public String alertMessage = "";
    public String linkUrl = "";
    /**
     * Only showPharmacyInfo sets this, and nothing in this class resets it. While it is false,
     * onResume unchecks the pickup radio and hides the change-pharmacy button.
     */
    public boolean pharmacyInfoShown = false;

    /**
     * Returns true whenever Double.parseDouble accepts the string, so "12", "1.5" and "1e3" all
     * count as numeric. A null argument throws NullPointerException instead of returning false.
     */
    public final boolean isNumeric(String s)
    {
        boolean b = true;
        try
        { Double.parseDouble(s); }
        catch (NumberFormatException e)
        { b = false; }

        return b;
    }

    /**
     * Builds a 30dp square button with a 10dp left margin, sized to sit beside a radio in the
     * horizontal row made by createRadioRow. A click opens the mailing-options dialog through
     * mailHelpBtnHandler.
     */
    public final AutoBgButton createHelpButton()
    {
        AutoBgButton helpBtn = new AutoBgButton(this);
        helpBtn.setBackgroundDrawable(imageMgr.lookup("bluebutton"));
        helpBtn.setText(MsgOvr.getString(this, R.string.QuestionMark));
        helpBtn.setTextAppearance(this, R.style.smallButtonFontStyle);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dpToPixels(this, 30), dpToPixels(this, 30));
        lp.setMargins(dpToPixels(this,10), 0, 0, 0);

        helpBtn.setLayoutParams(lp);

        helpBtn.setGravity(Gravity.CENTER);

        helpBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mailHelpBtnHandler(v);
            }});

        return helpBtn;
    }

    // Inner class
    public class DeliveryChoice
    {
        // Fields
        public String title;
        public String type;
        /**
         * For choices taken from a pharmacy's DeliveryList, this is the entry's list position, so
         * numbers can skip where entries were excluded. For code-built choices it is a running
         * count from 0. It also becomes the radio button's tag.
         */
        public int index;

        // Constructor
        public DeliveryChoice(String t, String typ, int i)
        {
            this.title = t;
            this.type = typ;
            this.index = i;
        }
    }

    // Event handlers
    // Called when the "Change Pharmacy" button is clicked.
    public void changePharmacyBtnHandler(View v)
    {
        // Request code 1 is the code onActivityResult checks before reading back the selected
        // pharmacy.
        Intent locatorIntent = new Intent(DeliveryOptions.this, LocatorBaseActivity.class);
        // A refill asks the locator for a transfer pharmacy and any other order type asks for a
        // pickup pharmacy. The context string is only passed along.
        if (orderType.equals(TYPE_REFILL))
            locatorIntent.putExtra("LocatorContext", "SelectTransferPharmacy");
        else
            locatorIntent.putExtra("LocatorContext", "SelectPickupPharmacy");

        startActivityForResult(locatorIntent, 1);
    }

    // Called when the Continue button is clicked.
    public void continueBtnHandler(View v)
    {
        // The result is the checked radio's tag, or -1 when nothing is checked. Since -1 matches
        // no choice, chosen stays null and the toast below is shown.
        int selectedIndex = getSelectedDeliveryIndex();

        DeliveryChoice chosen = null;
        DeliveryChoice pickup = null;

        // One pass finds both the chosen entry and the outside-pickup entry. If several entries
        // share an index or that type, the last one wins.
        for (DeliveryChoice d : deliveryChoices)
        {
            if (d.index == selectedIndex)
                chosen = d;

            if (d.type.equals(DELIVERY_TYPE_OUTSIDE_PICKUP))
                pickup = d;
        }

        // If they didn't select an option, they cannot continue.
        if (chosen == null || chosen.type == null)
        {
            Toast.makeText(this,R.string.deliveryOptions_selectDeliveryOption,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // If they selected Store Pickup from outside the refill store,
        // it needs to be "Outside Pickup"
        if (chosen.type.equals(DELIVERY_TYPE_PICKUP) && !pharmacy.PharmNo.equals(user.getPharmacy().PharmNo))
        {
            // Regular pickup at a pharmacy other than the user's own is swapped for the
            // outside-pickup choice when the list has one. Without one, the plain pickup type is
            // kept.
            if (pickup != null)
                chosen = pickup;
        }

        // These inherited fields carry the result out of this screen before proceedToOrder starts
        // the next one. Delivery_Index is the choice's index, not its position in deliveryChoices.
        Delivery_Method = chosen.type;
        Delivery_Index = chosen.index;

        // Only the two pickup types keep a pharmacy. Mail, delivery and every other type clear
        // PickUpPharmacy.
        if (Delivery_Method.equals(DELIVERY_TYPE_PICKUP)
                || Delivery_Method.equals(DELIVERY_TYPE_OUTSIDE_PICKUP))
            PickUpPharmacy = pharmacy;
        else // Mail or delivery.
            PickUpPharmacy = null;

        proceedToOrder();
    }

    /**
     * The fixed pickup radio is checked first and wins even if a radio inside rGrp is also
     * checked. Otherwise rGrp is searched depth-first.
     */
    public final int getSelectedDeliveryIndex()
    {
        LinearLayout rGrp = (LinearLayout)findViewById(R.id.deliveryOptions_rGrp);
        RadioButton pickupButton = (RadioButton)findViewById(R.id.deliveryOptions_pickupAtPharmacyRBtn);

        if (pickupButton.isChecked())
            return (int)pickupButton.getTag();

        return findCheckedTag(rGrp);
    }

    // Recursive function call to iterate through all the radio buttons
    public final int findCheckedTag(ViewGroup g)
    {
        // Walks the tree depth-first. A checked RadioButton returns its tag at once, and a nested
        // group's result is used only when it is not -1, so radios inside createRadioRow rows are
        // found. Example: for rGrp holding a row with an unchecked radio tagged 2 and then a
        // checked radio tagged 3, the row gives -1 and the walk returns 3.
        for (int i=0; i<g.getChildCount(); i++)
        {
            View c = g.getChildAt(i);

            if (c instanceof RadioButton)
            {
                if (((RadioButton)c).isChecked())
                    return (int)c.getTag();
            }
            else if (c instanceof ViewGroup)
            {
                int found = findCheckedTag((ViewGroup)c);
                if (found != -1)
                    return found;
            }
        }

        return -1;
    }

    // Called when the Custom button 1 is clicked.
    public void deliveryOptions_CustomBtn1Handler(View v)
    {
        // The dialog cannot be dismissed with back or an outside touch. OK opens linkUrl with
        // whatever app handles ACTION_VIEW, and Cancel just closes the dialog. The button stays
        // visible only when applyCustomButtonConfig found both a link and button text.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(alertMessage)
                .setCancelable(false)
                .setPositiveButton(MsgOvr.getString(this,R.string.OKButtonTitle),
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int id){
                                Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                                startActivity(linkIntent);
                            }
                        })
                .setNegativeButton(MsgOvr.getString(this,R.string.CancelButtonTitle),
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // Methods
    public final void setupLayout()
    {
        LayoutInflater inflater = getLayoutInflater();
        // Inflating with a null parent means the root's XML layout params are not applied. This
        // must run before any of the findViewById calls in onCreate.
        View rootView = inflater.inflate(R.layout.delivery_options_activity, null);
        rootView.setBackgroundDrawable(imageMgr.lookup("background"));
        setContentView(rootView);

        // Setup logo
        ImageView logo = (ImageView)findViewById(R.id.deliveryOptions_logo);
        logo.setImageDrawable(imageMgr.lookup("aislogo"));

        Button b = (Button)findViewById(R.id.deliveryOptions_continueBtn);
        b.setBackgroundDrawable(imageMgr.lookup("buttonback2"));
        b = (Button)findViewById(R.id.deliveryOptions_CustomBtn1);
        b.setBackgroundDrawable(imageMgr.lookup("buttonback2"));

        // Set up footer
        Calendar calnow = Calendar.getInstance();
        TextView footer  = (TextView)findViewById(R.id.deliveryOptions_footer);
        // The footer resource holds a [YEAR] placeholder, which is replaced with the current year
        // from the device calendar.
        footer.setText(MsgOvr.getString(this,R.string.CyberScriptFooter).replace("[YEAR]", String.valueOf(calnow.get(Calendar.YEAR))));
    }

    public void mailHelpBtnHandler(View v)
    {
        String title = MsgOvr.getString(this,R.string.MailingOptions);
        String content = MsgOvr.getString(this,R.string.ShipInfoTextPrefix) + "\n";

        // Value 0 appends all three methods after the shared prefix. Values 1, 2 and 3 overwrite
        // content, dropping the prefix, and show one method each. Any other value leaves only the
        // prefix line.
        switch (params.force_shipping_method)
        {
            case 0:
                content += MsgOvr.getString(this,R.string.R14074);
                content += "\n" + MsgOvr.getString(this,R.string.USMailInfoText);
                content += "\n\n" + MsgOvr.getString(this,R.string.R14081);
                content += "\n" + MsgOvr.getString(this,R.string.TwoDayInfoText);
                content += "\n\n" + MsgOvr.getString(this,R.string.R14087);
                content += "\n" + MsgOvr.getString(this,R.string.NextDayInfoText);
                break;

            case 2:
                content = MsgOvr.getString(this,R.string.R14081);
                content += "\n" + MsgOvr.getString(this,R.string.TwoDayInfoText);
                break;

            case 3:
                content = MsgOvr.getString(this,R.string.R14087);
                content += "\n" + MsgOvr.getString(this,R.string.NextDayInfoText);
                break;

            case 1:
                content = MsgOvr.getString(this,R.string.R14074);
                content += "\n" + MsgOvr.getString(this,R.string.USMailInfoText);
                break;
        }

        showInfoDialog(title, content);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled or failed result leaves the current pharmacy and the UI unchanged.
        if (resultCode != RESULT_OK)
            return;

        if (requestCode == 1 && resultCode == RESULT_OK)
        {
            // Only a non-null pharmacy is shown. Android delivers this result before onResume, so
            // the pharmacyInfoShown flag set by showPharmacyInfo is already true when onResume
            // checks it.
            pharmacy = (CsPharmacy)data.getSerializableExtra("SelectedPharmacy");
            if (pharmacy != null) showPharmacyInfo(pharmacy);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must exist before the custom button, radio group and pickup views are looked
        // up below.
        setupLayout();

        // The configuration is a resource string of Key^Value parts joined by |, which
        // applyCustomButtonConfig parses.
        String customButtonStr = MsgOvr.getString(this, R.string.R39010);
        applyCustomButtonConfig((Button)findViewById(R.id.deliveryOptions_CustomBtn1),
                customButtonStr);

        initOrder();

        // Create a new BillingMgr instance on this activity.
        billingMgr = new BillingMgr();

        // A missing extra defaults the order to a refill.
        orderType = getIntent().getStringExtra(ORDER_TYPE_KEY);
        if (orderType == null)
            orderType = TYPE_REFILL;

        try
        {
            // The cast to List is unchecked. A ClassCastException from a wrong extra type is
            // caught and replaced by an empty list, while an absent extra gives null. Both null
            // and empty make proceedToOrder send a refill to prescription selection.
            prescriptions = (List<CPrescription>)getIntent().getSerializableExtra(RX_KEY);
        }
        catch (Exception e)
        {
            prescriptions = new ArrayList<CPrescription>();
        }

        pharmacy = user.getPharmacy();
        // Choices are built once from the user's own pharmacy. Picking another pharmacy later does
        // not rebuild them.
        deliveryChoices = buildDeliveryChoices(pharmacy, orderType);

        if (deliveryChoices.size() == 0)
        {
            Toast.makeText(this,
                    MsgOvr.getString(this,R.string.deliveryOptions_configurationError), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // If there is only a single delivery method, just go straight through.
        if (deliveryChoices.size() == 1)
        {
            // With one choice the selection is made automatically, the next screen starts, and
            // this activity finishes without being shown. Here only regular pickup sets a
            // pharmacy, whereas continueBtnHandler also keeps it for outside pickup.
            Delivery_Method = deliveryChoices.get(0).type;
            Delivery_Index = deliveryChoices.get(0).index;
            PickUpPharmacy = null;

            if (Delivery_Method.equals(DELIVERY_TYPE_PICKUP))
                PickUpPharmacy = user.getPharmacy();

            proceedToOrder();
            finish();
            return;
        }

        setupDeliveryButtons(deliveryChoices, pharmacy);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // If they didn't choose a valid pharmacy, revert to defaults.
        if (!pharmacyInfoShown)
        {
            // Without a banner, the pickup choice would be selected with no pharmacy shown.
            // Resetting it here makes the user choose again after leaving the locator without a
            // pick.
            RadioButton pickupBtn = (RadioButton)findViewById(R.id.deliveryOptions_pickupAtPharmacyRBtn);
            pickupBtn.setChecked(false);
            Button changeBtn = (Button)findViewById(R.id.deliveryOptions_changePharmacyBtn);
            changeBtn.setVisibility(View.GONE);
        }
    }

    public final List<DeliveryChoice> buildDeliveryChoices(CsPharmacy pharm, String ordType)
    {
        List<DeliveryChoice> dcl;

        // With no per-pharmacy DeliveryList, the DeliveryOptions code decides the choices. A null
        // pharmacy passes a null code and gets an empty list, which skips the mail rule below.
        if (pharm == null || pharm.DeliveryList == null || pharm.DeliveryList.size() == 0)
            dcl = buildDeliveryChoicesForCode(pharm == null ? null : pharm.DeliveryOptions, ordType);
        else
        {
            dcl = new ArrayList<DeliveryChoice>();

            // xfer holds only when store transfer is offered and independant_store_num is null or
            // empty. delv and mail read the refill flags for refills and the outside-transfer
            // flags otherwise.
            boolean xfer = params.offer_store_xfer == 1 ? params.independant_store_num == null || params.independant_store_num.equals("") ? true : false : false;
            boolean delv = ordType.equals(TYPE_REFILL) ? params.allow_delivery == 1 : params.allow_delivery_for_outside_xfer == 1;
            boolean mail = ordType.equals(TYPE_REFILL) ? params.allow_mail == 1 : params.allow_mail_for_outside_xfer == 1;

            List<String> deliveryOptionsToExclude = new ArrayList<String>();
            // Exclusion compares against each entry's DeliveryType code, so entries whose codes
            // are not among these three letters are always kept.
            if (xfer == false) deliveryOptionsToExclude.add("O");
            if (delv == false) deliveryOptionsToExclude.add("D");
            if (mail == false) deliveryOptionsToExclude.add("M");

            for (int i=0; i<pharm.DeliveryList.size(); i++)
            {
                CsDelivery d = pharm.DeliveryList.get(i);

                if (deliveryOptionsToExclude.contains(d.DeliveryType))
                    continue;

                String title = getMethodTitle(d.DeliveryInfo);
                // The index is the entry's position i in DeliveryList, even when earlier entries
                // were skipped. Example: entries D then M, with delivery excluded, give a single M
                // choice with index 1.
                DeliveryChoice dc = new DeliveryChoice(title, d.DeliveryType, i);
                dcl.add(dc);
            }
        }

        // If the only choice is mail and picking up at another location is allowed, add an outside pickup choice.
        if (dcl.size() == 1 && dcl.get(0).type.equals("M")
                && params.AllowMailOrderToPickAtAnotherLoc)
        {
            // This rule applies to both building paths and makes the list two long, so onCreate
            // shows buttons instead of proceeding automatically. The title set here is overwritten
            // just below.
            String title = getMethodTitle(DELIVERY_TYPE_OUTSIDE_PICKUP);
            // The index is 1, or 0 when the single mail choice kept list position 1, so the two
            // choices always have distinct indices.
            DeliveryChoice dc = new DeliveryChoice(title, DELIVERY_TYPE_OUTSIDE_PICKUP, dcl.get(0).index == 1 ? 0 : 1);
            dc.title = MsgOvr.getString(this,R.string.R26065)
                    .replace("COMPANY_NAME", params.CompanyName);
            dcl.add(dc);
        }

        return dcl;
    }

    public final void proceedToOrder()
    {
        // A refill with no prescriptions goes to prescription selection, a refill with some goes
        // to order details, and every other order type goes to transfer editing. This method does
        // not finish the activity; only onCreate's single-choice path does.
        if (orderType.equals(TYPE_REFILL)
                && (prescriptions == null || prescriptions.size() == 0))
        {
            Intent selectRxIntent = new Intent(this, SelectPrescriptions.class);
            selectRxIntent.putExtra("SelectContext", "Refill");
            startActivity(selectRxIntent);
        }
        else if (orderType.equals(TYPE_REFILL))
        {
            Intent orderDetailIntent = new Intent(this, OrderDetailList.class);
            // putExtra needs a Serializable, which the List interface is not. Copying into an
            // ArrayList satisfies that overload whatever list type was received.
            orderDetailIntent.putExtra("SelectedPrescriptions", new ArrayList<CPrescription>(prescriptions));
            startActivity(orderDetailIntent);
        }
        else // Transfer
        {
            Intent transferEditIntent = new Intent(this, TransferEditList.class);
            startActivity(transferEditIntent);
        }
    }

    public final void showInfoDialog(String title, String content)
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        // The dialog is cancelable and its neutral button has an empty handler, so both the button
        // and back just dismiss it.
        alertBuilder.setMessage(content)
                .setTitle(title)
                .setCancelable(true)
                .setNeutralButton(R.string.R29030, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {}
                });
        alertBuilder.show();
    }

    public final List<DeliveryChoice> buildDeliveryChoicesForCode(String code, String orderType)
    {
        List<DeliveryChoice> dcl = new ArrayList<DeliveryChoice>();
        // A null code gives no choices, which onCreate treats as a configuration error.
        if (code == null) return dcl;

        boolean xfer = params.offer_store_xfer == 1 ? params.independant_store_num == null || params.independant_store_num.equals("") ? true : false : false;
        boolean delv = orderType.equals(TYPE_REFILL) ? params.allow_delivery == 1 : params.allow_delivery_for_outside_xfer == 1;
        boolean mail = orderType.equals(TYPE_REFILL) ? params.allow_mail == 1 : params.allow_mail_for_outside_xfer == 1;

        // sequence counts only the choices actually added, so indices run 0, 1, 2 without gaps.
        // Example: code "A" with xfer, delv and mail all true gives pickup 0, outside pickup 1,
        // delivery 2 and mail 3.
        int sequence = 0;
        // String.matches needs the whole string to match, so the code must be exactly one of these
        // letters. A longer code such as "AD" adds nothing.
        if (code.matches("[ANST]"))
        {
            DeliveryChoice dc = new DeliveryChoice(getMethodTitle(DELIVERY_TYPE_PICKUP),
                    DELIVERY_TYPE_PICKUP, sequence++);
            dcl.add(dc);
        }

        if (code.matches("[ANST]") && xfer == true)
        {
            DeliveryChoice dc = new DeliveryChoice(getMethodTitle(DELIVERY_TYPE_OUTSIDE_PICKUP),
                    DELIVERY_TYPE_OUTSIDE_PICKUP, sequence++);
            dcl.add(dc);
        }

        if (code.matches("[ADSR]") && delv == true)
        {
            DeliveryChoice dc = new DeliveryChoice(getMethodTitle(DELIVERY_TYPE_DELIVERY),
                    DELIVERY_TYPE_DELIVERY, sequence++);
            dcl.add(dc);
        }

        if (code.matches("[AMTR]") && mail == true)
        {
            DeliveryChoice dc = new DeliveryChoice(getMethodTitle(DELIVERY_TYPE_US_MAIL),
                    DELIVERY_TYPE_US_MAIL, sequence++);
            dcl.add(dc);
        }

        return dcl;
    }

    public final String getMethodTitle(String type)
    {
        String title;

        // Known types map to fixed resources, with CDM1 through CDM8 compared ignoring case. Every
        // other type is looked up as a string resource by name.
        if (type == null)
            return "Invalid method title.";

        if (type.equals(DELIVERY_TYPE_PICKUP))
            title = MsgOvr.getString(this,R.string.deliveryOptions_pickupAtPharmacy);
        else if (type.equals(DELIVERY_TYPE_US_MAIL))
            title = MsgOvr.getString(this,R.string.R41080);
        else if (type.equals(DELIVERY_TYPE_DELIVERY))
            title = MsgOvr.getString(this,R.string.R26080);
        else if(type.equalsIgnoreCase("CDM1"))
            title = MsgOvr.getString(this, R.string.CDM1);
        else if(type.equalsIgnoreCase("CDM2"))
            title = MsgOvr.getString(this, R.string.CDM2);
        else if(type.equalsIgnoreCase("CDM3"))
            title = MsgOvr.getString(this, R.string.CDM3);
        else if(type.equalsIgnoreCase("CDM4"))
            title = MsgOvr.getString(this, R.string.CDM4);
        else if(type.equalsIgnoreCase("CDM5"))
            title = MsgOvr.getString(this, R.string.CDM5);
        else if(type.equalsIgnoreCase("CDM6"))
            title = MsgOvr.getString(this, R.string.CDM6);
        else if(type.equalsIgnoreCase("CDM7"))
            title = MsgOvr.getString(this, R.string.CDM7);
        else if(type.equalsIgnoreCase("CDM8"))
            title = MsgOvr.getString(this, R.string.CDM8);
        else
        {
            String titleKey;
            if (isNumeric(type)) // numeric types are looked up as "R"-prefixed resource names
                titleKey = "R" + type;
            else
                titleKey = type;

            // getIdentifier returns 0 when no resource has that name. Example: type "123" looks up
            // R123, while type "Ship" looks up Ship.
            int resId = getResources().getIdentifier(titleKey, "string", getPackageName());

            if (resId > 0)
            {
                title = MsgOvr.getString(this,resId);
                // A result equal to the key itself counts as not found, so a resource whose text
                // is just its own name falls through to the fallback message.
                if (!title.equals(titleKey))
                    return title;
            }

            return "Method title not found.";
        }

        return title;
    }

    public final void setupDeliveryButtons(List<DeliveryChoice> deliveryChoices, CsPharmacy pharm)
    {
        LinearLayout rGrp = (LinearLayout)findViewById(R.id.deliveryOptions_rGrp);
        final Button changePharmacyBtn =(Button)findViewById(R.id.deliveryOptions_changePharmacyBtn);
        // The tag records whether an outside-pickup choice exists (1) or not (0). The pickup
        // radio's listener shows this button only when the tag is 1.
        changePharmacyBtn.setTag(Integer.valueOf(0));

        // Create all buttons first so that they can have the listener assigned properly.
        final List<RadioButton> buttons = new ArrayList<RadioButton>();
        RadioButton b;

        for (DeliveryChoice dc : deliveryChoices)
        {
            b = null;

            // Regular pickup uses the layout's fixed pickup radio only when its title is the
            // standard pickup text. A pickup choice titled otherwise falls to the last branch and
            // gets its own radio.
            if (dc.type.equals(DELIVERY_TYPE_PICKUP)
                    && dc.title.equals(MsgOvr.getString(this,R.string.deliveryOptions_pickupAtPharmacy)))
            {
                b = configurePickupButton(dc, pharm);

            }
            else if (dc.type.equals(DELIVERY_TYPE_OUTSIDE_PICKUP))
            {
                // Outside pickup reuses the fixed pickup radio, without a banner, only when
                // regular pickup has not already made its container visible. Otherwise it adds no
                // radio, and continueBtnHandler still reaches it when regular pickup is chosen at
                // another pharmacy.
                changePharmacyBtn.setTag(Integer.valueOf(1));

                // Only add a pickup button if the regular pickup button hasn't been used.
                if (findViewById(R.id.deliveryOptions_pickupPharmacyContainer)
                        .getVisibility() != View.VISIBLE)
                    b = configurePickupButton(dc, null);
            }
            else if (dc.type.equals(DELIVERY_TYPE_US_MAIL))
            {
                // Mail choices get a help button beside them in their own row.
                b = createRadioRow(dc, rGrp);
            }
            else
            {
                // All other types are assigned to their own row.
                b = createRadioButton(dc);
                rGrp.addView(b);
            }

            if (b != null)
                buttons.add(b);
        }

        RadioButton pickupButton = (RadioButton)findViewById(R.id.deliveryOptions_pickupAtPharmacyRBtn);
        // A measured height above zero is treated as the sign that the frame already holds
        // pharmacy info.
        View pharmInfo = findViewById(R.id.deliveryOptions_pickupPharmacyFrame);
        // If we have pharmacy info to display, default to pickup.
        if (pickupButton.getVisibility() == View.VISIBLE && pharmInfo.getMeasuredHeight() > 0)
            pickupButton.setChecked(true);

        // Now that all buttons have been created, assign the listeners.
        for (RadioButton c : buttons)
        {
            // The radios sit in different parents rather than one RadioGroup, so this listener
            // enforces single selection. When one is checked, every radio whose tag is not the
            // same object as the checked one's is cleared.
            c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                    if (isChecked)
                    {
                        for (RadioButton rb : buttons)
                        {
                            // Don't uncheck the one that was just checked!
                            if (rb.getTag() != b.getTag())
                                rb.setChecked(false);
                        }

                        // Checking pickup while the banner frame has no height opens the locator
                        // at once. Checking any other choice hides the change-pharmacy button.
                        if (b.getId() == R.id.deliveryOptions_pickupAtPharmacyRBtn)
                        {
                            View pharmInfo = findViewById(R.id.deliveryOptions_pickupPharmacyFrame);
                            // Only open the change pharmacy activity if the pharmacy info has not
                            // already been loaded.
                            if (pharmInfo.getMeasuredHeight() == 0)
                                changePharmacyBtnHandler(pharmInfo);

                            if (Integer.valueOf(changePharmacyBtn.getTag().toString()) == 1)
                                changePharmacyBtn.setVisibility(View.VISIBLE);
                        }
                        else
                            changePharmacyBtn.setVisibility(View.GONE);
                    }
                }});
        }
    }

    /**
     * Reuses the single pickup radio from the layout, so at most one choice can be bound to it,
     * and the last call sets its text and tag. The container becomes visible even when no pharmacy
     * banner is added.
     */
    public final RadioButton configurePickupButton(DeliveryChoice dc, CsPharmacy pharm)
    {
        RadioButton b = (RadioButton)findViewById(R.id.deliveryOptions_pickupAtPharmacyRBtn);
        View pharmInfo = findViewById(R.id.deliveryOptions_pickupPharmacyContainer);

        b.setText(dc.title);
        b.setTag(Integer.valueOf(dc.index));

        // Show the pharmacy information banner.
        if (pharm != null)
            showPharmacyInfo(pharm);

        pharmInfo.setVisibility(View.VISIBLE);

        return b;
    }

    public final RadioButton createRadioRow(DeliveryChoice dc, ViewGroup rGrp)
    {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);

        RadioButton b = createRadioButton(dc);
        AutoBgButton helpButton = createHelpButton();

        row.addView(b);
        row.addView(helpButton);
        rGrp.addView(row);

        return b;
    }

    /**
     * The tag is the choice index, which is how getSelectedDeliveryIndex maps the checked radio
     * back to a DeliveryChoice.
     */
    public final RadioButton createRadioButton(DeliveryChoice dc)
    {
        RadioButton b = new RadioButton(this);
        b.setText(dc.title);
        b.setTextAppearance(this, R.style.subtextFontStyle);
        b.setTag(Integer.valueOf(dc.index));

        return b;
    }

    public final void showPharmacyInfo(CsPharmacy pharmacy)
    {
        Fragment pharmacyFragment = new PharmacyInfoFragment();
        Bundle args = new Bundle();

        args.putSerializable("Pharmacy", pharmacy);
        pharmacyFragment.setArguments(args);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        // Replacing the frame's fragment keeps a single banner, so a pharmacy picked later takes
        // the previous one's place.
        ft.replace(R.id.deliveryOptions_pickupPharmacyFrame, pharmacyFragment);
        // The commit is allowed even after the activity state has been saved, at the cost of the
        // change being lost if the activity is recreated.
        ft.commitAllowingStateLoss();
        pharmacyInfoShown = true;
    }

    public final void applyCustomButtonConfig(Button b, String config)
    {
        // Parts are split on | and each part on ^. Parts without exactly one ^ are skipped, and a
        // repeated key keeps its last value. Example: "ButtonText^Help|Link^page|AlertMsg^Open?"
        // gives text Help, link page and alert Open?.
        String[] buttons = config.split("\\|");
        String link = "", text = "", alert = "";

        for (int i=0; i<buttons.length; i++)
        {
            String[] values = buttons[i].split("\\^");
            if (values.length != 2)
                continue;

            if (values[0].equals("Link"))
                link = values[1];
            if (values[0].equals("ButtonText"))
                text = values[1];
            if (values[0].equals("AlertMsg"))
                alert = values[1];
        }

        // Both text and link are required. If either is missing, the button is hidden and linkUrl
        // and alertMessage keep their empty values. The alert message is optional.
        if (text.equals("") || link.equals(""))
        {
            b.setVisibility(View.GONE);
            return;
        }

        // Pad the button text with three leading spaces.
        b.setText("   " + text);

        // Only the button whose resource entry name is deliveryOptions_CustomBtn1 stores the link
        // and alert, because those single fields serve only that button's click handler.
        if (getResources().getResourceEntryName(b.getId()).equals("deliveryOptions_CustomBtn1"))
        {
            linkUrl = link;
            alertMessage = alert;
        }
    }
}
