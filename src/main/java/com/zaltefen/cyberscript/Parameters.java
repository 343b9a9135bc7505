/*
 * Holds server-supplied app configuration as public fields with built-in defaults, and fills them
 * from a key/value map returned by a parameters request. LoadParameterObject picks a store number,
 * asks XMLRequestMgr for the parameters, and on success passes the map to applyParameters, then
 * updates shared state in base and reports the outcome to the callback. applyParameters only
 * writes a field when its key is present, so absent keys leave the current value in place. Numeric
 * values go through the parse helpers, which turn unparsable text into zero or a supplied fallback
 * instead of throwing.
 */
package com.zaltefen.cyberscript;

import android.content.Context;

import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.ResponseError;
import com.zaltefen.cyberscript.networking.XMLRequestMgr;
import com.yalehealth.cyberscript.R;

import java.util.HashMap;

import org.xml.sax.helpers.DefaultHandler;

public class Parameters  extends DefaultHandler {
	public String			 		CompanyName = "";
	public String                   customer_message = "";
	public int						MaxSPLen = 0;
	public int						offer_store_xfer = 0;
	public int						offer_outside_xfer = 0;
	public int						offer_pharmacy_locator = 0;
	public int						offer_refills = 0;
	public String					CheckStatus = "";
	public int						allow_pickup_for_outside_transfer = 0;
	public int						allow_mail = 0;
	public int						allow_delivery = 0;
	public int						allow_delivery_for_outside_xfer = 0;
	public int						allow_mail_for_outside_xfer = 0;
	public int						force_shipping_method = 0;
	public String 					callback_phone = "";
	public String					always_show_callback_phone = "";
	public String					independant_store_num = "";
	public int						MaxOrderQty = 0;
	public int              		company_charge_account_opt = 0;
	public String                   allowed_credit_cards = "";
	public String                   ASK_DOB_IN_XFER_PAGE = "";
	public String                   ASK_DRUG_IN_XFER_PAGE = "";
	public String					outside_mail_target = "";
	public String                   DeliveryStates = "";
	public String                   DefaultSearchState = "";
	public String                   SSOType;
	public String                   SSOProvider;	
	public String                   SSOParms;	
	// True when no mail address option is enabled
	public boolean					skipAllMailAndBillingInfo = true;   
	public boolean                  showCustomerMessage;
	public boolean                  alwaysShowCallbackPhone;

	public int						ShowAllAnySpecialtySvcOption = 0;
	public boolean					IgnoreCertificates = false;
	public String					SingleUserMode = "";
	public String                   Contact_Via_Opts = "N";
    public String                   Contact_Via_Default = "N";
    /**
     * Default endpoints, used until the map supplies RefillSrvURL_Order or RefillSrvURL_Store.
     */
    public String                   RefillSrvURL_Order = "https://pharmacy-service.example/refillsrv/csxml.asp";
    public String                   RefillSrvURL_Store = "https://pharmacy-service.example/refillsrv/csslxml.asp";
    
    public String                   HostedApp = "0";
    public Boolean                  SkipPharmacyLocator = false;
    public String 					ImageFolder = "appimage";
    public Boolean					bIsValid = false;
    public String                   latestImageDate = "";
    /**
     * scanStart and scanLength keep these defaults when their keys are missing or unparsable,
     * because applyParameters passes the current value as the fallback.
     */
    public int						scanStart = 99;
    public int						scanLength = 0;
    

    public String					quickRefill = "";
    public String					enableImages = "";
    
    public int                      maxStoresExpected = 0;
    public int                      sessionLengthMinutes = 10;
    
    public boolean			        accountOnDevice = false;
    public int                      userUpdateTimeMinutes = 5;
    
    public String                   securityQuestions = "";
    
    public int                      rxLookSecurityCodeType = 0;
    /**
     * Starts at -1 and stays there unless RxLookSecurityCodeTypeSecondary parses as an integer.
     */
    public int                      rxLookSecurityCodeTypeSecondary = -1;
    
    public boolean                  isProfileMode = false;
    
    public String forgotPasswordURL = "";
	public String forgotUsernameURL = "";
    public String loginCustomURL1 = "";
    public String minAppVersion = "";
    public String routeAllMailStore = "";
    
    public int minRxLength = 0;
    public boolean hideDosageDisclaimer = false;
    public boolean disableChangePharmacy = false;
    public boolean disablePatientContactPreference = false;
    public boolean showCopayOnStatusCheck = false;
    public float independentLatitude = 0;
	public float independentLongitude = 0;
	public boolean disableDrugInformationLink = false;
	public boolean mailAddressShowBillingAddressOnFile = false;
	public boolean mailAddressShowSameAsBilling = false;
	public boolean mailAddressShowShippingAddressOnFile = false;
	public boolean mailAddressShowAddressEntry = false;
	public boolean removePickUpTimeOverride = false;
	public boolean skipPickUpTimeMenu = false;
	
	public boolean AllowMailOrderToPickAtAnotherLoc = false;
	public int MobileMapOption = 1;
	public String CodeType = "1";
    
    /**
     * Asynchronous: the callback fires from the request's completion handler, with false on a
     * request error and true after the map has been applied.
     */
    public void LoadParameterObject(final Context context, final LoadCallback callback) {
		 // Use the configured independent store number, otherwise the user's pharmacy number
		 String storeNumber = "";
		 // Reads the shared base.params instance, not this object, so the store number comes from
		 // whatever that instance already holds.
		 if (base.params.independant_store_num.length() > 0) {
			 storeNumber = base.params.independant_store_num;
		 } else {
		     // The null checks on user and pharmacy give an empty store number rather than an
		     // exception when no user or pharmacy is set yet.
		     storeNumber = base.user != null && base.user.getPharmacy() != null ? base.user.getPharmacy().PharmNo : "";
		 }
		 XMLRequestMgr reqMgr = new XMLRequestMgr(context);

		 reqMgr.parametersRequest(storeNumber, (HashMap<String, String> data, ResponseError error) ->
		 {
			 if (error != null) {
				 // On error no field is touched and bIsValid is not changed.
				 callback.onLoadComplete(false);
			 }
			 else {
				 // Applies the map to this instance, but the steps below read and write
				 // base.params.
				 applyParametersTo(this, data);
				 // Runs after the map is applied so base.http picks up the IgnoreCertificates
				 // value just received.
				 base.http.IgnoreCert = base.params.IgnoreCertificates;
				 // A non-empty independant_store_num resource string replaces whatever store
				 // number the server sent.
				 if (!base.MsgOvr.getString(context, R.string.independant_store_num).equals(""))
				 {
					 base.params.independant_store_num = base.MsgOvr.getString(context, R.string.independant_store_num);
				 }
				 // Any non-empty independent store number forces SkipPharmacyLocator to true,
				 // overriding the SkipPharmacyLocator key from the server.
				 if ((base.params.independant_store_num != null) && (base.params.independant_store_num.length() > 0)){
					 base.params.SkipPharmacyLocator = true;
				 }
				 // Set only on the success path, just before the callback.
				 bIsValid = true;
				 callback.onLoadComplete(true);
			 }
		 });

	 }

	/**
	 * Integer.parseInt throws NumberFormatException for null, empty or non-numeric text, and the
	 * catch turns that into 0, e.g. "12" gives 12 and "abc" gives 0.
	 */
	public final int parseIntOrZero(String s) {
	    int rtn = 0;
	    try {
            rtn = Integer.parseInt(s);
        }
        catch (Exception e) {}
	    return rtn;
    }

    /**
     * Same as parseIntOrZero but returns the caller's fallback on failure, e.g. parseIntOr("", 10)
     * gives 10.
     */
    public final int parseIntOr(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        }
        catch (Exception e) {}
        return fallback;
    }

    /**
     * Float.parseFloat throws NullPointerException on null and NumberFormatException on bad text,
     * and the catch maps both to 0, e.g. "37.5" gives 37.5f.
     */
    public final float parseFloatOrZero(String s) {
        float rtn = 0;
        try {
            rtn = Float.parseFloat(s);
        }
        catch (Exception e) {}
        return rtn;
    }

    /**
     * Each key is checked with containsKey before it is read, so a partial map changes only the
     * fields it names. Where two keys feed one field, the later line wins.
     */
    public final void applyParameters(HashMap<String, String> data) {
       
        if (data.containsKey("CompanyName")) CompanyName = data.get("CompanyName");
        if (data.containsKey("customer_message")) customer_message = data.get("customer_message");

        if (data.containsKey("MaxSPLen")) MaxSPLen = parseIntOrZero(data.get("MaxSPLen"));
        
        if (data.containsKey("offer_store_xfer")) offer_store_xfer = parseIntOrZero(data.get("offer_store_xfer"));
        if (data.containsKey("offer_outside_xfer")) offer_outside_xfer = parseIntOrZero(data.get("offer_outside_xfer"));
        if (data.containsKey("offer_pharmacy_locator")) offer_pharmacy_locator = parseIntOrZero(data.get("offer_pharmacy_locator"));
        if (data.containsKey("offer_refills")) offer_refills = parseIntOrZero(data.get("offer_refills"));
        if (data.containsKey("CheckStatus")) CheckStatus = data.get("CheckStatus");
        if (data.containsKey("allow_pickup_for_outside_transfer")) allow_pickup_for_outside_transfer = parseIntOrZero(data.get("allow_pickup_for_outside_transfer"));
        if (data.containsKey("allow_mail")) allow_mail = parseIntOrZero(data.get("allow_mail"));
        if (data.containsKey("allow_delivery")) allow_delivery = parseIntOrZero(data.get("allow_delivery"));
       
        
        if (data.containsKey("allow_delivery_for_outside_xfer")) allow_delivery_for_outside_xfer = parseIntOrZero(data.get("allow_delivery_for_outside_xfer"));
        if (data.containsKey("allow_mail_for_outside_xfer")) allow_mail_for_outside_xfer = parseIntOrZero(data.get("allow_mail_for_outside_xfer"));
        
        // Runs after the allow_mail_for_outside_xfer line, so if both keys are present this
        // spelling sets the final value.
        if (data.containsKey("allow_mail_for_outside_transfer")) allow_mail_for_outside_xfer = parseIntOrZero(data.get("allow_mail_for_outside_transfer"));
        if (data.containsKey("force_shipping_method")) force_shipping_method = parseIntOrZero(data.get("force_shipping_method"));
        if (data.containsKey("callback_phone")) callback_phone = data.get("callback_phone");
        if (data.containsKey("always_show_callback_phone")) always_show_callback_phone = data.get("always_show_callback_phone");
        
        if (data.containsKey("IndependentStoreNumber")) independant_store_num = data.get("IndependentStoreNumber");
        if (data.containsKey("MaxOrderQty")) MaxOrderQty = parseIntOrZero(data.get("MaxOrderQty"));
        if (data.containsKey("company_charge_account_opt")) company_charge_account_opt = parseIntOrZero(data.get("company_charge_account_opt"));
        if (data.containsKey("allowed_credit_cards")) allowed_credit_cards = data.get("allowed_credit_cards");
        if (data.containsKey("ASK_DOB_IN_XFER_PAGE")) ASK_DOB_IN_XFER_PAGE = data.get("ASK_DOB_IN_XFER_PAGE");
        // AskDOBInXfer is applied after ASK_DOB_IN_XFER_PAGE and wins when both are sent.
        if (data.containsKey("AskDOBInXfer")) ASK_DOB_IN_XFER_PAGE = data.get("AskDOBInXfer");
        if (data.containsKey("ASK_DRUG_IN_XFER_PAGE")) ASK_DRUG_IN_XFER_PAGE = data.get("ASK_DRUG_IN_XFER_PAGE");
        if (data.containsKey("outside_mail_target")) outside_mail_target = data.get("outside_mail_target");
        if (data.containsKey("DeliveryStates")) DeliveryStates = data.get("DeliveryStates");
        if (data.containsKey("DefaultSearchState")) DefaultSearchState = data.get("DefaultSearchState");
        if (data.containsKey("ShowAllAnySpecialtySvcOption")) ShowAllAnySpecialtySvcOption = parseIntOrZero(data.get("ShowAllAnySpecialtySvcOption"));
        // Only a case-insensitive "on" enables this, e.g. "ON" gives true, while "1" or "yes" give
        // false.
        if (data.containsKey("IgnoreCertificates")) IgnoreCertificates = data.get("IgnoreCertificates").equalsIgnoreCase("on");
        if (data.containsKey("SingleUserMode")) SingleUserMode = data.get("SingleUserMode");
        if (data.containsKey("Contact_Via_Opts")) Contact_Via_Opts = data.get("Contact_Via_Opts");
        if (data.containsKey("Contact_Via_Default")) Contact_Via_Default = data.get("Contact_Via_Default");
        if (data.containsKey("RefillSrvURL_Order")) RefillSrvURL_Order = data.get("RefillSrvURL_Order");
        if (data.containsKey("RefillSrvURL_Store")) RefillSrvURL_Store = data.get("RefillSrvURL_Store");
        if (data.containsKey("HostedApp")) HostedApp = data.get("HostedApp");
        if (data.containsKey("ImageFolder")) ImageFolder = data.get("ImageFolder");
        if (data.containsKey("latestImageDate")) latestImageDate = data.get("latestImageDate");
        if (data.containsKey("SkipPharmacyLocator")) {
            String s = data.get("SkipPharmacyLocator");
            // Accepts "yes" or "y" in any case, or exactly "1"; anything else, such as "true" or
            // "0", sets false. The same test is used by the other yes/no flags below.
            if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y") || s.equals("1")) SkipPharmacyLocator = true;
            else SkipPharmacyLocator = false;
        }
       
       
        if (data.containsKey("scanLength"))   scanLength = parseIntOr(data.get("scanLength"), scanLength);
        if (data.containsKey("scanStart"))    scanStart = parseIntOr(data.get("scanStart"), scanStart);
        if (data.containsKey("quickRefill"))  quickRefill = data.get("quickRefill");
        if (data.containsKey("enableImages")) enableImages = data.get("enableImages");
        if (data.containsKey("maxStoresExpected")) maxStoresExpected = parseIntOr(data.get("maxStoresExpected"), maxStoresExpected);
        // The map key is sessionLength, but the value is stored in sessionLengthMinutes, with the
        // current value as fallback.
        if (data.containsKey("sessionLength")) sessionLengthMinutes = parseIntOr(data.get("sessionLength"), sessionLengthMinutes);
        
        if (data.containsKey("accountOnDevice")) {
            String s = data.get("accountOnDevice");
            if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y") || s.equals("1")) accountOnDevice = true;
            else accountOnDevice = false;
        }
        // The key userUpdateTime feeds userUpdateTimeMinutes and keeps the current value if
        // parsing fails.
        if (data.containsKey("userUpdateTime")) userUpdateTimeMinutes = parseIntOr(data.get("userUpdateTime"), userUpdateTimeMinutes);
       
       
        // The key securityQuestionIds is stored as-is in securityQuestions.
        if (data.containsKey("securityQuestionIds")) securityQuestions = data.get("securityQuestionIds");
        
        if (data.containsKey("RxLookSecurityCodeType")) rxLookSecurityCodeType = parseIntOr(data.get("RxLookSecurityCodeType"), rxLookSecurityCodeType);
        if (data.containsKey("RxLookSecurityCodeTypeSecondary")) rxLookSecurityCodeTypeSecondary = parseIntOr(data.get("RxLookSecurityCodeTypeSecondary"), rxLookSecurityCodeTypeSecondary);
        // Any value other than "N" in any case turns profile mode on, e.g. "Y" gives true and "n"
        // gives false.
        if (data.containsKey("ProfileSource")) isProfileMode = !data.get("ProfileSource").equalsIgnoreCase("N");
        
        if (data.containsKey("forgotPasswordURL")) forgotPasswordURL = data.get("forgotPasswordURL");
		if (data.containsKey("forgotUsernameURL")) forgotUsernameURL = data.get("forgotUsernameURL");
		if (data.containsKey("loginCustomURL1")) loginCustomURL1 = data.get("loginCustomURL1");
		if (data.containsKey("minAppVersion")) minAppVersion = data.get("minAppVersion");
		if (data.containsKey("route_all_mail_store")) routeAllMailStore = data.get("route_all_mail_store");
        
		if (data.containsKey("min_rx_length")) minRxLength = parseIntOr(data.get("min_rx_length"), minRxLength);
		        
        if (data.containsKey("HideDosageDisclaimer")) {
            String s = data.get("HideDosageDisclaimer");
            if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y") || s.equals("1")) hideDosageDisclaimer = true;
            else hideDosageDisclaimer = false;
        }
        if (data.containsKey("DisableChangePharmacy")) {
            String s = data.get("DisableChangePharmacy");
            if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y") || s.equals("1")) disableChangePharmacy = true;
            else disableChangePharmacy = false;
        }
        if (data.containsKey("DisablePatientContactPreference")) {
            String s = data.get("DisablePatientContactPreference");
            if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y") || s.equals("1")) disablePatientContactPreference = true;
            else disablePatientContactPreference = false;
        }
 
        if (data.containsKey("ShowCopayOnStatusCheck")) {
            String s = data.get("ShowCopayOnStatusCheck");
            if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y") || s.equals("1")) showCopayOnStatusCheck = true;
            else showCopayOnStatusCheck = false;
        }
        
        if (data.containsKey("removePickUpTimeOverride")) {
            String s = data.get("removePickUpTimeOverride");
            if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y") || s.equals("1")) removePickUpTimeOverride = true;
            else removePickUpTimeOverride = false;
        }
        
        if (data.containsKey("skipPickUpTimeMenu")) {
            String s = data.get("skipPickUpTimeMenu");
            if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y") || s.equals("1")) skipPickUpTimeMenu = true;
            else skipPickUpTimeMenu = false;
        }
 
        
        if (data.containsKey("IndependentLatitude"))independentLatitude = parseFloatOrZero(data.get("IndependentLatitude"));
		if (data.containsKey("IndependentLongitude"))independentLongitude = parseFloatOrZero(data.get("IndependentLongitude"));
        
        // SSOType is reset to "1" first, so it stays "1" unless at least three parts are present.
        if (data.containsKey("SSOParams")) {
            SSOType = "1";
            // String.split drops trailing empty strings, so "a;b;" yields two parts and leaves
            // SSOType at "1" with SSOProvider and SSOParms unchanged. With "a;b;c;d", only the
            // first three parts are used.
            String[] ssoParts = data.get("SSOParams").split(";");
            if (ssoParts.length >= 3) {
                SSOType = ssoParts[0];
                SSOProvider = ssoParts[1];
                SSOParms = ssoParts[2];
            }
        }
        else {
            // Without SSOParams the type falls back to "1", while SSOProvider and SSOParms keep
            // their previous values.
            SSOType = "1";
        }
      
		if (data.containsKey("HideMedInfo")) {
            String s = data.get("HideMedInfo");
            // The key HideMedInfo sets disableDrugInformationLink, with the same yes/y/1 test.
            if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y") || s.equals("1")) disableDrugInformationLink = true;
            else disableDrugInformationLink = false;
        }

		// Each character position is one flag: index 0 for the billing address on file, 1 for
		// same-as-billing, 2 for the shipping address on file, 3 for address entry, e.g. "1010"
		// sets the first and third. These lines only set flags to true, so a '0' leaves a flag as
		// it was, and a string shorter than four characters skips the missing positions.
		if (data.containsKey("AddressOptionsOnMailFlags")) {
            String s = data.get("AddressOptionsOnMailFlags");
            if (s.length() > 0 && s.charAt(0) == '1') mailAddressShowBillingAddressOnFile = true;
            if (s.length() > 1 && s.charAt(1) == '1') mailAddressShowSameAsBilling = true;
            if (s.length() > 2 && s.charAt(2) == '1') mailAddressShowShippingAddressOnFile = true;
            if (s.length() > 3 && s.charAt(3) == '1') mailAddressShowAddressEntry = true;
            // Recomputed from all four flags each time the key is present, e.g. "0000" or ""
            // leaves skipAllMailAndBillingInfo true unless a flag was already true.
            if (!(mailAddressShowBillingAddressOnFile || mailAddressShowSameAsBilling ||
                    mailAddressShowShippingAddressOnFile || mailAddressShowAddressEntry))
                skipAllMailAndBillingInfo = true;
            else
                skipAllMailAndBillingInfo = false;
		}
		
		if (data.containsKey("AllowMailOrderToPickAtAnotherLoc")) {
            String s = data.get("AllowMailOrderToPickAtAnotherLoc");
            if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y") || s.equals("1")) AllowMailOrderToPickAtAnotherLoc = true;
            else AllowMailOrderToPickAtAnotherLoc = false;
        }
		
		// Keeps the current value, 1 by default, when mobile_map_option does not parse as an
		// integer.
		if (data.containsKey("mobile_map_option"))MobileMapOption = parseIntOr(data.get("mobile_map_option"), MobileMapOption);
		
		if (data.containsKey("CodeType"))CodeType = data.get("CodeType");
    }

    /**
     * Static entry point that delegates to the instance method on the given object.
     */
    public static void applyParametersTo(Parameters params, HashMap<String, String> data) {
        params.applyParameters(data);
    }

    public void Load(Context context, LoadCallback callback) {}

}
