/*
 * Sends XML requests to a pharmacy server and turns the XML replies into model objects for
 * callers. Each public request method builds a URL from the _URLBase string resource and starts
 * one of the inner AsyncTask classes on AsyncTask.THREAD_POOL_EXECUTOR. In the background, the
 * task builds its request body with a build method (reached through a static helper), posts it
 * through HttpObj, and sorts the reply into an error or a parsed result. On the UI thread it then
 * hands both to the matching callback interface. Request bodies read static fields of base, so
 * those fields must hold the current choices before a request starts, and each parse uses a fresh
 * SAX parser with a handler for that reply type.
 */
package com.zaltefen.cyberscript.networking;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import com.zaltefen.cyberscript.HttpObj;
import com.zaltefen.cyberscript.SAXhandlers.MsgOverrideSaxHandler;
import com.zaltefen.cyberscript.SAXhandlers.ParametersSaxHandler;
import com.zaltefen.cyberscript.SAXhandlers.RefillResponseSAXHandler;
import com.zaltefen.cyberscript.SAXhandlers.SpecialServiceSAXHandler;
import com.zaltefen.cyberscript.SAXhandlers.pharmacyLookUpresponseSAXHandler;
import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.LocatorPharmacy;
import com.zaltefen.cyberscript.models.RefillResponse;
import com.zaltefen.cyberscript.models.ResponseError;
import com.zaltefen.cyberscript.models.SpecialService;
import com.zaltefen.cyberscript.models.TransferPrescription;
import com.yalehealth.cyberscript.R;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * An instance keeps only the Context used for string lookups. The tasks are inner (non-static)
 * classes, so each one keeps a reference to the XMLRequestMgr that started it and reaches it as
 * XMLRequestMgr.this.
 */
public class XMLRequestMgr {

    /**
     * Passed to base.MsgOvr.getString for every URL base and error text lookup, both here and
     * inside the tasks through getContext.
     */
    public Context context;

    public XMLRequestMgr(Context context) {
        this.context = context;
    }

    /**
     * Builds the prompt URL piece by piece. Example: language "es", pharmacy "123" and a device
     * language of "en" give _URLBase + "es/AppPrompt_123_enAndroid.aspx"; an empty language and
     * pharmacy give _URLBase + "AppPromptenAndroid.aspx".
     */
    public void msgOverrideRequest(String pharmacyNumber, String language, MsgOverrideCallback callback) {

        String AppPromptURL = base.MsgOvr.getString(context, R.string._URLBase);

        // language and pharmacyNumber must not be null, since equals is called on each of them; an
        // empty string only drops its segment.
        if (!language.equals(""))
            AppPromptURL += language + "/";

        AppPromptURL += "AppPrompt";

        if (!pharmacyNumber.equals(""))
            AppPromptURL += "_" + pharmacyNumber + "_";

        // Locale.getDefault().getLanguage() gives the device's current language code, so each
        // device language maps to its own page name.
        AppPromptURL += Locale.getDefault().getLanguage();

        AppPromptURL += "Android" + ".aspx";

        //execute task on new Executor, pharmacyNumber and url passed in as parameters
        new MsgOverrideTask(pharmacyNumber, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppPromptURL);
    }

    /**
     * Locator, special-service and refill requests all post to the same XMLTrans.aspx page and
     * differ only in the XML body their task sends.
     */
    public void locatorRequest(String action, String state, String zip, String city, List<SpecialService> specialServices, int maxStores, Location currentLocation, LocatorCallback callback) {
        String locatorPath = base.MsgOvr.getString(context, R.string._URLBase) + "XMLTrans.aspx";
        new LocatorTask(action, state, zip, city, specialServices, maxStores, currentLocation, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, locatorPath);
    }

    /**
     * Location-only search: empty action, state, zip and city and no special services.
     * buildLocatorXml then adds only the fixed tags, any independent StoreNum, the coordinates
     * when the location is non-null, and the store limit.
     */
    public void locatorRequest(int maxStores, Location lastKnownLocation, LocatorCallback callback) {
        locatorRequest("", "", "", "", new ArrayList<SpecialService>(), maxStores, lastKnownLocation, callback);
    }

    public void splSvcRequest(SplSvcCallback callback) {
        String xmlTransURL = base.MsgOvr.getString(context, R.string._URLBase) + "XMLTrans.aspx";
        new SplSvcTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, xmlTransURL);
    }

    public void refillRequest(RefillRequest request, RefillCallback callback) {
        String xmlTransURL = base.MsgOvr.getString(context, R.string._URLBase) + "XMLTrans.aspx";
        new RefillTask(callback, request).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, xmlTransURL);
    }

    public void parametersRequest(String pharmacyNumber, ParametersCallback callback) {
        String parametersURL = base.MsgOvr.getString(context, R.string._URLBase) + "Parameters.aspx";
        new ParametersTask(pharmacyNumber, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parametersURL);
    }

    /**
     * Picks the store number in three levels: the independant_store_num string resource if
     * non-empty, else base.params.independant_store_num if non-empty, else pharmacyNumber.
     * Example: resource empty, params value "77", argument "12" gives
     * <Param_Req><Pharmacy_Number>77</Pharmacy_Number></Param_Req>. The number is inserted without
     * encoding.
     */
    public final String buildParamXml(String pharmacyNumber) {
        String storeNumber = !base.params.independant_store_num.equals("") ? base.params.independant_store_num : pharmacyNumber;
        return "<Param_Req>" +
                "<Pharmacy_Number>" +
                (!base.MsgOvr.getString(context, R.string.independant_store_num).equals("") ?
                        base.MsgOvr.getString(context, R.string.independant_store_num) : storeNumber) +
                "</Pharmacy_Number>" +
                "</Param_Req>";
    }

    /**
     * Only base.params.independant_store_num can replace pharmacyNumber here; unlike
     * buildParamXml, the string resource is not checked.
     */
    public final String buildMsgOverrideXml(String pharmacyNumber) {
        return "<MsgOverride_Req>" +
                "<Pharmacy_Number>" + (base.params.independant_store_num.equals("") ? pharmacyNumber : base.params.independant_store_num) + "</Pharmacy_Number>" +
                "</MsgOverride_Req>";
    }

    /**
     * The request names no store; it only sets the reply language to whatever
     * base.getResponseLanguage returns.
     */
    public final String buildSpecialServiceXml() {
        return new StringBuffer()
                .append("<Spec_Svc_Req>")
                .append("<Resp_Language>").append(base.getResponseLanguage()).append("</Resp_Language>")
                .append("</Spec_Svc_Req>")
                .toString();
    }

    /**
     * Appends tags in a fixed order: And_Flag, Resp_Language, optional StoreNum, one Spec_Svc per
     * service, then City, Zip and State when non-empty, coordinates when a location is given,
     * MaxStoresExpected, and AllowedStoreDel for two actions. action, state, zip and city must be
     * non-null, because equals is called on each of them.
     */
    public final String buildLocatorXml(String action, String state, String zip, String city, List<SpecialService> specialServices, int maxStores, Location currentLocation) {

        StringBuffer sXML = new StringBuffer();
        sXML.append("<Locate_Stores_Req>");
        sXML.append("<And_Flag>1</And_Flag>");
        sXML.append("<Resp_Language>").append(base.getResponseLanguage()).append("</Resp_Language>");

        if (base.params.independant_store_num != null && !base.params.independant_store_num.equals(""))   //Independent Pharmacy Request
            sXML.append("<StoreNum>" + base.params.independant_store_num + "</StoreNum>");
        // Every entry in the list is sent, whatever its selected flag; an empty list adds no
        // Spec_Svc tags, and the service names go in without encoding.
        for (SpecialService specialService : specialServices)
            sXML.append("<Spec_Svc>" + specialService.getSplSvc() + "</Spec_Svc>");

        // User-typed place names pass through TextUtils.htmlEncode, so characters such as & or <
        // become entities and can't break the XML structure.
        if (!city.equals(""))
            sXML.append("<City>" + TextUtils.htmlEncode(city) + "</City>");
        if (!zip.equals(""))
            sXML.append("<Zip>" + TextUtils.htmlEncode(zip) + "</Zip>");
        if (!state.equals(""))
            sXML.append("<State>" + TextUtils.htmlEncode(state) + "</State>");
        // A null location skips both coordinate tags; otherwise the doubles are written with
        // Java's default string form.
        if (currentLocation != null) {
            sXML.append("<Latitude>" + currentLocation.getLatitude() + "</Latitude>");
            sXML.append("<Longitude>" + currentLocation.getLongitude() + "</Longitude>");
        }
        // maxStores is sent as given, with no range check, so zero or a negative count reaches the
        // server unchanged.
        sXML.append("<MaxStoresExpected>" + maxStores + "</MaxStoresExpected>");
        // Only the transfer and pickup pharmacy selections send AllowedStoreDel N; other actions,
        // including the empty action from the short overload, omit the tag.
        if (action.equals("SelectTransferPharmacy") || action.equals("SelectPickupPharmacy"))
            sXML.append("<AllowedStoreDel>N</AllowedStoreDel>");
        sXML.append("</Locate_Stores_Req>");
        return sXML.toString();
    }

    /**
     * Static forwarders like this one let the inner tasks call the builders and parsers with
     * XMLRequestMgr.this passed in explicitly.
     */
    public static String paramXmlOf(XMLRequestMgr xmlRequestMgr, String pharmacyNumber) {
        return xmlRequestMgr.buildParamXml(pharmacyNumber);
    }

    /**
     * Builds the refill body from the request plus many static fields of base, so those fields
     * must already hold the user's choices. The body lists either the outside-transfer details or
     * the prescription numbers, never both.
     */
    public final String buildRefillXml(RefillRequest request) {

        // Any count above zero switches the body to the outside-transfer form; zero or a negative
        // count keeps the prescription-number list.
        boolean outside_xfer = request.getNumOutsideXfer() > 0;

        StringBuffer sXML = new StringBuffer();
        sXML.append("<Refill_Req>");
        sXML.append("<Req_Source>Android</Req_Source>");
        String pharmacyNumber = base.user.getPharmacy().PharmNo;
        // Without a separate base.PickUpPharmacy, pickup goes to the user's own pharmacy.
        String pickUpPharmacyNumber = (base.PickUpPharmacy != null) ? base.PickUpPharmacy.PharmNo : pharmacyNumber;

        // The two overrides run in order, so the later one wins. Mail delivery with
        // routeAllMailStore set sends both numbers to that store, and a non-empty
        // independant_store_num then replaces both again. Example: user store 10, pickup 20, mail
        // delivery, routeAllMailStore 30 and no independent store give 30 and 30.
        if (!base.params.routeAllMailStore.equals("")
                && base.Delivery_Method.equals(base.DELIVERY_TYPE_US_MAIL)) {
            pharmacyNumber = base.params.routeAllMailStore;
            pickUpPharmacyNumber = pharmacyNumber;
        }

        if (!base.params.independant_store_num.equals("")) {
            pharmacyNumber = base.params.independant_store_num;
            pickUpPharmacyNumber = pharmacyNumber;
        }

        sXML.append("<Pharmacy_Number>" + pharmacyNumber + "</Pharmacy_Number>");
        sXML.append("<Pickup_Pharmacy_Number>" + pickUpPharmacyNumber
                + "</Pickup_Pharmacy_Number>");
        sXML.append("<Pickup_Time>" + base.Pickup_Time + "</Pickup_Time>");
        sXML.append("<Contact_Via>P</Contact_Via>");
        sXML.append("<Customer_Email>" + base.user.getDeviceId()
                + "</Customer_Email>");

        if (outside_xfer) {
            // String.valueOf keeps htmlEncode from receiving null; a null name or phone is sent as
            // the text null.
            sXML.append("<Outside_Pharmacy_Name>"
                    + TextUtils.htmlEncode(String.valueOf(request.getOutsidePharmacyName()))
                    + "</Outside_Pharmacy_Name>");
            sXML.append("<Outside_Pharmacy_Phone>"
                    + TextUtils.htmlEncode(String.valueOf(request.getOutsidePharmacyPhone()))
                    + "</Outside_Pharmacy_Phone>");
            sXML.append("<Outside_Prescriptions>");
            // Each TransferPrescription writes its own XML fragment, and this method adds no
            // encoding around it.
            for (TransferPrescription outsidePrescription : request.getOutsidePrescriptions()) {
                sXML.append(outsidePrescription.toXML());
            }
            sXML.append("</Outside_Prescriptions>");
        } else {
            sXML.append("<Prescription_Numbers>");
            // Each number is encoded on its own; an empty list still sends an empty
            // Prescription_Numbers element.
            for (String prescriptionNum : request.getPrescriptionNums()) {
                sXML.append("<Prescription_Number>" + TextUtils.htmlEncode(String.valueOf(prescriptionNum)) + "</Prescription_Number>");
            }
            sXML.append("</Prescription_Numbers>");
        }

        // A null callback phone yields an empty element rather than the text null.
        sXML.append("<Customer_Callback_Phone>"
                + (base.Customer_Callback == null ? "" : TextUtils.htmlEncode(String.valueOf(base.Customer_Callback)))
                + "</Customer_Callback_Phone>");
        sXML.append("<Delivery_Method>" + base.Delivery_Method + "</Delivery_Method>");
        sXML.append("<Delivery_Index>" + base.Delivery_Index + "</Delivery_Index>");
        sXML.append("<payor_id>" + base.payor_id + "</payor_id>");
        sXML.append("<profile_dirty>" + base.profile_dirty + "</profile_dirty>");

        // Both pickup delivery types skip the whole block. Every other method sends either one
        // linked prescription or the address and card data.
        if (base.Delivery_Method.equals(base.DELIVERY_TYPE_PICKUP)
                || base.Delivery_Method.equals(base.DELIVERY_TYPE_OUTSIDE_PICKUP)) {
            // in pickup scenario, no need to specify shipping address or billing
            // address/card
        } else {
            // A linked prescription number replaces all shipping and billing data with a single
            // BillingRx tag.
            if (request.getLinkedPrescriptionNum() != null)
                sXML.append("<BillingRx>" + TextUtils.htmlEncode(String.valueOf(request.getLinkedPrescriptionNum()))
                        + "</BillingRx>");
            else {
                // A missing shipping or billing address falls back to the literal "Address on
                // File" name tag, while a missing card adds nothing at all.
                if (request.getShippingAddress() != null) {
                    sXML.append(request.getShippingAddress().toXML());
                } else {
                    sXML.append("<Ship_Name>Address on File</Ship_Name>");
                }

                if (request.getBillingCard() != null) {
                    sXML.append(request.getBillingCard().toXML());
                }

                if (request.getBillingAddress() != null) {
                    sXML.append(request.getBillingAddress().toBillingAddressXML());
                } else {
                    sXML.append("<Bill_Name>Address on File</Bill_Name>");
                }

            }
        }
        // SpecialInstr is trimmed for both the check and the write, so whitespace-only text sends
        // no tag; the field must be non-null.
        if (!base.SpecialInstr.trim().equals("")) {
            sXML.append("<SpecialInstr>" + TextUtils.htmlEncode(base.SpecialInstr.trim()) + "</SpecialInstr>");
        }
        // The count comes from getNumPrescriptions rather than from the size of either list
        // written above.
        sXML.append("<NumRxs>" + request.getNumPrescriptions() + "</NumRxs>");
        sXML.append("<Use_childproof>" + base.Use_childproof + "</Use_childproof>");
        sXML.append("<Use_generic>" + base.Use_generic + "</Use_generic>");
        sXML.append("<Use_ins>" + base.Use_ins + "</Use_ins>");
        sXML.append("<ResetAllRTSValues>" + base.ResetAllRTSValues
                + "</ResetAllRTSValues>");
        sXML.append("<Company_Charge_Account>" + base.Company_Charge_Account
                + "</Company_Charge_Account>");
        sXML.append("<Shipping_Address_On_File>"
                + base.Shipping_Address_On_File
                + "</Shipping_Address_On_File>");
        sXML.append("<Billing_Shipping_Same_Address>"
                + base.Billing_Shipping_Same_Address
                + "</Billing_Shipping_Same_Address>");
        sXML.append("</Refill_Req>");
        return sXML.toString();
    }

    public static String refillXmlOf(XMLRequestMgr xmlRequestMgr, RefillRequest request){
        return xmlRequestMgr.buildRefillXml(request);
    }

    public static String msgOverrideXmlOf(XMLRequestMgr xmlRequestMgr, String pharmacyNumber){
        return xmlRequestMgr.buildMsgOverrideXml(pharmacyNumber);
    }

    public static String locatorXmlOf(XMLRequestMgr xmlRequestMgr, String action, String state, String zip, String city, List<SpecialService> specialServices, int maxStores, Location currentLocation){
        return xmlRequestMgr.buildLocatorXml(action, state, zip, city, specialServices, maxStores, currentLocation);
    }

    public static String specialServiceXmlOf(XMLRequestMgr xmlRequestMgr){
        return xmlRequestMgr.buildSpecialServiceXml();
    }

    /**
     * Parses with a new SAX parser on each call and returns the map that ParametersSaxHandler
     * collected. Any setup or parse failure is printed and turned into an empty map, so the catch
     * path never returns null.
     */
    public final HashMap<String, String> parseParametersResponse(String xmlResponse) {
        HashMap<String, String> sParameters = null;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser saxParser = factory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            ParametersSaxHandler paramHdlr = new ParametersSaxHandler();
            xmlReader.setContentHandler(paramHdlr);
            InputSource inSource = new InputSource(new StringReader(xmlResponse));
            xmlReader.parse(inSource);
            sParameters = paramHdlr.getParameters();
        } catch (Exception e) {
            e.printStackTrace();
            sParameters = new HashMap<>();
        }
        return sParameters;
    }

    public static HashMap parametersResponseOf(XMLRequestMgr xmlRequestMgr, String xmlResponse){
        return xmlRequestMgr.parseParametersResponse(xmlResponse);
    }

    /**
     * Same flow as parseParametersResponse but with MsgOverrideSaxHandler. A failure is printed
     * and also gives an empty map.
     */
    public final HashMap<String, String> parseMsgOverrideResponse(String xmlResponse) {
        HashMap<String, String> sOverrides = null;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser saxParser = factory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            MsgOverrideSaxHandler overridesHandler = new MsgOverrideSaxHandler();
            xmlReader.setContentHandler(overridesHandler);
            InputSource inSource = new InputSource(new StringReader(xmlResponse));
            xmlReader.parse(inSource);
            sOverrides = overridesHandler.getOverrides();
        } catch (Exception e) {
            e.printStackTrace();
            sOverrides = new HashMap<>();
        }
        return sOverrides;
    }

    public static HashMap msgOverrideResponseOf(XMLRequestMgr xmlRequestMgr, String xmlResponse){
        return xmlRequestMgr.parseMsgOverrideResponse(xmlResponse);
    }

    /**
     * Unlike the two map parsers, a failure here returns null, which RefillTask turns into an
     * error carrying the R10006 text.
     */
    public final RefillResponse parseRefillResponse(String xmlResponse) {
        RefillResponse refillResponse = null;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser saxParser = factory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            RefillResponseSAXHandler refillHandler = new RefillResponseSAXHandler();
            xmlReader.setContentHandler(refillHandler);
            InputSource inSource = new InputSource(new StringReader(xmlResponse));
            xmlReader.parse(inSource);
            refillResponse = refillHandler.getRefillResponse();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return refillResponse;
    }

    public static RefillResponse refillResponseOf(XMLRequestMgr xmlRequestMgr, String xmlResponse){
        return xmlRequestMgr.parseRefillResponse(xmlResponse);
    }

    public final List<LocatorPharmacy> parseLocatorResponse(String xmlResponse) {
        // A reply that can't be parsed gives null, which the task reports as an error.
        List<LocatorPharmacy> pharmacies = null;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser saxParser = factory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            pharmacyLookUpresponseSAXHandler pharmacyLookup = new pharmacyLookUpresponseSAXHandler();
            xmlReader.setContentHandler(pharmacyLookup);
            InputSource inSource = new InputSource(new StringReader(xmlResponse));
            xmlReader.parse(inSource);
            pharmacies = pharmacyLookup.getPharmacy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pharmacies;
    }

    public static List locatorResponseOf(XMLRequestMgr xmlRequestMgr, String xmlResponse){
        return xmlRequestMgr.parseLocatorResponse(xmlResponse);
    }

    /**
     * Starts with an empty list, so the result is never null. A reply that fails to parse yields
     * an empty list, and SplSvcTask passes it on with no error.
     */
    public final List<SpecialService> parseSpecialServiceResponse(String xmlResponse)
    {
        List<SpecialService> services = new ArrayList<>();
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser saxParser = factory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            SpecialServiceSAXHandler specialServiceSAXHandler = new SpecialServiceSAXHandler();
            xmlReader.setContentHandler(specialServiceSAXHandler);
            InputSource inSource = new InputSource(new StringReader(xmlResponse));
            xmlReader.parse(inSource);
            List<String> serviceNames = specialServiceSAXHandler.getServices();
            // Each name becomes a new SpecialService with IsSelected set to N, so no service
            // starts out chosen.
            for (String serviceName : serviceNames) {
                SpecialService splSvc = new SpecialService();
                splSvc.setSpecialSvc(serviceName);
                splSvc.setIsSelected("N");
                services.add(splSvc);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return (services);
    }

    public static List specialServiceResponseOf(XMLRequestMgr xmlRequestMgr, String xmlResponse){
        return xmlRequestMgr.parseSpecialServiceResponse(xmlResponse);
    }

    /**
     * Lets the inner tasks read the context of the manager that started them.
     */
    public static Context getContext(XMLRequestMgr xmlRequestMgr){
        return xmlRequestMgr.context;
    }

    /**
     * Every task passes a null result whenever it sets an error. When no error is set, the result
     * comes straight from the matching parser.
     */
    public interface LocatorCallback {
        void setPharmacies(List<LocatorPharmacy> results, ResponseError error);
    }

    public interface SplSvcCallback {
        void setSplSvcs(List<SpecialService> results, ResponseError error);
    }

    public interface RefillCallback {
        void setRefillResponse(RefillResponse result, ResponseError error);
    }

    public interface ParametersCallback {
        void setParameters(HashMap<String, String> results, ResponseError error);
    }

    public interface MsgOverrideCallback{
        void setMsgOverrides(HashMap<String, String> result, ResponseError error);
    }

    /**
     * Gets API Parameters from server based on the configured "independant_store_num."
     * If no "independant_store_num" is set, then the app will use "pharmacyNumber"
     * (default param) to get params instead.
     */
    public class ParametersTask extends AsyncTask<String, Void, Pair<HashMap<String, String>, ResponseError>> {

        public ParametersCallback callback;
        public String pharmacyNumber;

        public ParametersTask(String pharmacyNumber, ParametersCallback callback) {
            this.pharmacyNumber = pharmacyNumber;
            this.callback = callback;
        }

        /**
         * Runs off the UI thread. Replies are checked in order: any reply containing <Error_Code>
         * is read as a server error, and an empty reply gets an error with the R10006 text.
         * Anything else is parsed, and there a parse failure gives an empty map with no error.
         */
        @Override
        public Pair<HashMap<String, String>, ResponseError> doInBackground(String... params) {
            String paramURL = params[0];

            HashMap<String, String> result = null;

            String xmlRequest = paramXmlOf(XMLRequestMgr.this, pharmacyNumber);

            HttpObj _http = new HttpObj();
            String response = _http.transmitRequest(paramURL, xmlRequest);

            ResponseError error = null;

            // The Error_Code test comes first, so a server error reply is never handed to the
            // parameter parser.
            if (response.contains("<Error_Code>")) // Error Message
                error = ResponseError.FromXml(response);
            else if (response.equals("")) {
                error = new ResponseError();
                error.ErrorText = base.MsgOvr.getString(getContext(XMLRequestMgr.this), R.string.R10006);
            } else {
                result =  parametersResponseOf(XMLRequestMgr.this, response);
            }

            return new Pair<>(result, error);
        }

        @Override
        public void onPostExecute(Pair<HashMap<String, String>, ResponseError> result) {
            // Runs on the UI thread once doInBackground returns, so the callback may update views
            // directly.
            this.callback.setParameters(result.first, result.second);
        }

    }

    /**
     * Gets MsgOverrides On the given "independant_store_num".
     * If "independant_store_num" is empty, then the app will use "pharmacyNumber"
     * (default param) to get overrides instead.
     */
    public class MsgOverrideTask extends AsyncTask<String, Void, Pair<HashMap<String, String>, ResponseError>> {

        public MsgOverrideCallback callback;
        public String pharmacyNumber;

        public MsgOverrideTask(String pharmacyNumber, MsgOverrideCallback callback) {
            this.pharmacyNumber = pharmacyNumber;
            this.callback = callback;
        }

        /**
         * Adds one check the other tasks lack: after the error and empty tests, a reply whose
         * text, lowercased, doesn't start with <msgoverride is rejected before parsing. The errors
         * built for the empty and rejected cases get no ErrorText here.
         */
        @Override
        public Pair<HashMap<String, String>, ResponseError> doInBackground(String... params) {
            String promptURL = params[0];

            HashMap<String, String> result = null;

            String xmlRequest = msgOverrideXmlOf(XMLRequestMgr.this, pharmacyNumber);

            HttpObj _http = new HttpObj();
            String response = _http.transmitRequest(promptURL, xmlRequest);

            ResponseError error = null;

            if (response.contains("<Error_Code>")) // Error Message
                error = ResponseError.FromXml(response);
            else if (response.equals("")) {
                error = new ResponseError();
            } else if (!response.toLowerCase().startsWith("<msgoverride")) {
                // Example: a reply that opens with <html, or with an <?xml declaration or leading
                // whitespace, lands here and gives an error instead of a map.
                error = new ResponseError();
            } else {
                result = msgOverrideResponseOf(XMLRequestMgr.this, response);
            }

            return new Pair<>(result, error);
        }

        @Override
        public void onPostExecute(Pair<HashMap<String, String>, ResponseError> result) {
            // Runs on the UI thread; exactly one of the pair is normally set, as built in
            // doInBackground.
            this.callback.setMsgOverrides(result.first, result.second);
        }

    }

    /**
     * Posts one refill order built from the stored request and reports the parsed RefillResponse
     * or an error to the callback.
     */
    public class RefillTask extends AsyncTask<String, Void, Pair<RefillResponse, ResponseError>> {

        public RefillCallback callback;
        public RefillRequest request;

        public RefillTask(RefillCallback callback, RefillRequest request) {
            this.callback = callback;
            this.request = request;
        }

        /**
         * Same Error_Code and empty-reply checks as the other tasks. In addition, a reply that
         * parses to null also becomes an error with the R10006 text, so a bad body is never passed
         * on as a null result with no error.
         */
        @Override
        public Pair<RefillResponse, ResponseError> doInBackground(String... params)
        {

            String urlString = params[0];

            RefillResponse result = null;

            // The body is built here on the background thread, so base fields changed after
            // refillRequest but before this line end up in the order.
            String xmlRequest = refillXmlOf(XMLRequestMgr.this, request);

            HttpObj _http = new HttpObj();

            String xmlResponse = _http.transmitRequest(urlString, xmlRequest);

            ResponseError error = null;

            if (xmlResponse.contains("<Error_Code>"))   // Error Message
            {
                error = ResponseError.FromXml(xmlResponse);
            }
            else if (xmlResponse.equals(""))
            {
                error = new ResponseError();
                error.ErrorText = base.MsgOvr.getString(getContext(XMLRequestMgr.this), R.string.R10006);
            }
            else
            {
                result = refillResponseOf(XMLRequestMgr.this, xmlResponse);
                if (result == null) {
                    error = new ResponseError();
                    error.ErrorText = base.MsgOvr.getString(getContext(XMLRequestMgr.this), R.string.R10006);
                }
            }

            return new Pair<RefillResponse, ResponseError>(result, error);
        }

        @Override
        public void onPostExecute(Pair<RefillResponse, ResponseError> result)
        {
            this.callback.setRefillResponse(result.first, result.second);
        }

    }

   /**
    * Fetches the list of special services and reports it or an error to the callback. Since
    * parseSpecialServiceResponse never returns null, parse failures reach the callback as an empty
    * list with a null error.
    */
   public class SplSvcTask extends AsyncTask<String, Void, Pair<List<SpecialService>, ResponseError>> {

        public SplSvcCallback callback;

        public SplSvcTask(SplSvcCallback callback) {
            this.callback = callback;
        }

        @Override
        public Pair<List<SpecialService>, ResponseError> doInBackground(String... params)
        {

            String urlString = params[0];

            List<SpecialService> result = null;

            String xmlRequest = specialServiceXmlOf(XMLRequestMgr.this);

            HttpObj _http = new HttpObj();

            String xmlResponse = _http.transmitRequest(urlString, xmlRequest);

            ResponseError error = null;

            if (xmlResponse.contains("<Error_Code>"))   // Error Message
            {
                error = ResponseError.FromXml(xmlResponse);
            }
            else if (xmlResponse.equals(""))
            {
                error = new ResponseError();
                error.ErrorText = base.MsgOvr.getString(getContext(XMLRequestMgr.this), R.string.R10006);
            }
            else
            {
                result = specialServiceResponseOf(XMLRequestMgr.this, xmlResponse);
            }

            return new Pair<List<SpecialService>, ResponseError>(result, error);
        }

        @Override
        public void onPostExecute(Pair<List<SpecialService>, ResponseError> result)
        {
            this.callback.setSplSvcs(result.first, result.second);
        }

    }

    /**
     * Holds every search argument so that doInBackground can build the request body off the UI
     * thread.
     */
    public class LocatorTask extends AsyncTask<String, Void, Pair<List<LocatorPharmacy>, ResponseError>> {

        public LocatorCallback callback;
        public String action;
        public String state;
        public String zip;
        public String city;
        public List<SpecialService> specialServices;
        public int maxStores;
        /**
         * May be null, in which case buildLocatorXml sends no coordinates.
         */
        public Location currentLocation;

        public LocatorTask(String action, String state, String zip, String city, List<SpecialService> specialServices, int maxStores, Location currentLocation, LocatorCallback callback) {
            this.action = action;
            this.state = state;
            this.city = city;
            this.zip = zip;
            this.specialServices = specialServices;
            this.maxStores = maxStores;
            this.currentLocation = currentLocation;
            this.callback = callback;
        }

        /**
         * Uses the same classification as RefillTask: a reply with Error_Code, an empty reply, or
         * a parse that returns null each give an error. Otherwise the pharmacy list goes to the
         * callback with a null error.
         */
        @Override
        public Pair<List<LocatorPharmacy>, ResponseError> doInBackground(String... params) {
            String locatorPath = params[0];

            List<LocatorPharmacy> result = null;

            String xmlRequest = locatorXmlOf(XMLRequestMgr.this, action, state, zip, city, specialServices, maxStores, currentLocation);

            HttpObj _http = new HttpObj();

            String xmlResponse = _http.transmitRequest(locatorPath, xmlRequest);

            ResponseError error = null;

            if (xmlResponse.contains("<Error_Code>")) // Error Message
                error = ResponseError.FromXml(xmlResponse);
            else if (xmlResponse.equals("")) {
                error = new ResponseError();
                error.ErrorText = base.MsgOvr.getString(getContext(XMLRequestMgr.this), R.string.R10006);
            } else {
                result = locatorResponseOf(XMLRequestMgr.this, xmlResponse);
                if (result == null) {
                    error = new ResponseError();
                    error.ErrorText = base.MsgOvr.getString(getContext(XMLRequestMgr.this), R.string.R10006);
                }
            }

            return new Pair<List<LocatorPharmacy>, ResponseError>(result, error);
        }

        @Override
        public void onPostExecute(Pair<List<LocatorPharmacy>, ResponseError> result) {
            // Runs on the UI thread; a failed lookup delivers a null list alongside the error.
            this.callback.setPharmacies(result.first, result.second);
        }

    }

}
