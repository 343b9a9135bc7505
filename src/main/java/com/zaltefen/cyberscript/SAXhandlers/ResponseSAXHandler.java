/*
 * Parses a server response holding prescriptions, one pharmacy and billing records, as a SAX
 * parser walks it. startElement clears the shared buffer and, for container tags, creates a fresh
 * object to fill; characters appends text; endElement trims the text and stores it on the object
 * for the tag that closed, or, when a container closes, hands that object to billingMgr or to the
 * pharmacy's delivery list. The insidePharmacy flag and the linked ID fields carry state between
 * these calls. The getters return the live objects, so they are meant to be read after parsing
 * ends.
 */
package com.zaltefen.cyberscript.SAXhandlers;

import android.util.Log;

import com.zaltefen.cyberscript.BillingMgr;
import com.zaltefen.cyberscript.models.Address;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.CreditCard;
import com.zaltefen.cyberscript.models.CsDelivery;
import com.zaltefen.cyberscript.models.CsPharmacy;

import java.io.CharArrayWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

//Parser for prescription, pharmacy and billing data in server responses
public class ResponseSAXHandler extends DefaultHandler {
    public CsPharmacy pharmacy;
    public CharArrayWriter buffer;
    /**
     * True between the opening and closing CsPharmacy tags; it decides what a closing Address tag
     * means.
     */
    public boolean insidePharmacy;
    public ArrayList<CPrescription> prescriptions;

    /**
     * Receives each credit card, shipping address and linked prescription as its closing tag is
     * reached.
     */
    public BillingMgr billingMgr;

    /**
     * The prescription being filled; it starts as a spare object not in the list, so prescription
     * tags met before any Prescription element land there.
     */
    public CPrescription prescription;

    /**
     * Both are reset to -1 at each Prescription start; a value of 0 or more means the tag was seen
     * for that prescription.
     */
    public int linkedAddrId = -1;
    public int linkedCcId = -1;

    public Address address;
    /**
     * Not reset when a new Address starts, so an address without an AddrID tag reuses the previous
     * one, or -1 if none came before.
     */
    public int addrId = -1;

    public CreditCard creditCard;
    /**
     * Like addrId, carried over from the previous card when a CreditCardInfo has no CCID tag.
     */
    public int ccId = -1;

    public CsDelivery delivery;


    public ResponseSAXHandler(){

        pharmacy = new CsPharmacy();
        insidePharmacy = false;
        prescriptions = new ArrayList<CPrescription>();
        billingMgr = new BillingMgr();
        prescription = new CPrescription();

        address = new Address();

        creditCard = new CreditCard();

        delivery = new CsDelivery();

        buffer = new CharArrayWriter();
    }

    public void characters(char[] ch, int start, int len){
        buffer.write(ch, start, len);
    }

    /**
     * Every check is its own if, so one tag can fill more than one target; names are compared
     * case-sensitively, which keeps the lowercase billing tags such as city and state apart from
     * the pharmacy's City and State.
     */
    public void endElement(String namespaceUri, String localName, String qName){

        if(localName.equals("Prescription_Number"))
            prescription.RxNumber = buffer.toString().trim();

        if(localName.equals("Prescription_Status"))
            prescription.Status = buffer.toString().trim();

        if(localName.equals("Prescription_Message"))
            prescription.Message = buffer.toString().trim();

        if(localName.equals("Refill_Days"))
            prescription.RefillDaySupply = buffer.toString().trim();

        if(localName.equals("Qty_Remaining"))
            prescription.QtyRemaining = buffer.toString().trim();

        if(localName.equals("Last_Fill_Qty"))
            prescription.RefillQty = buffer.toString().trim();

        if(localName.equals("Drug_Name"))
            prescription.DrugName = buffer.toString().trim();

        if(localName.equals("Drug_Ndc"))
            prescription.Ndc = buffer.toString().trim();

        // Expects a four-digit year followed by two-digit month and day with no separators; on a
        // ParseException the stack trace is printed and LastFillDate keeps its earlier value.
        if(localName.equals("Last_Fill_Date")){
            try {
                prescription.LastFillDate = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(buffer.toString().trim());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if(localName.equals("Prescription_Refill_Ind"))
            prescription.Refill_Ind = buffer.toString().trim();

        // Pickup_Time sets both this prescription field and pharmacy.PickUpTime, since the
        // pharmacy check below matches the same tag.
        if(localName.equals("Pickup_Time"))
            prescription.Pickup_Time = buffer.toString().trim();

        if(localName.equals("Directions"))
            prescription.Directions = buffer.toString().trim();

        if(localName.equals("Patient_Name"))
            prescription.Name = buffer.toString().trim();

        if(localName.equals("Patient_Phone"))
            prescription.Phone = buffer.toString().trim();

        if(localName.equals("Doctor_Name"))
            prescription.DoctorName = buffer.toString().trim();

        if(localName.equals("Doctor_Phone"))
            prescription.DoctorPhone = buffer.toString().trim();

        if(localName.equals("RefillsRem"))
            prescription.RefillsRemaining = buffer.toString().trim();
        //CsPharmacy Info

        if(localName.equals("Number"))
            pharmacy.PharmNo = buffer.toString().trim();

        if(localName.equals("Pickup_Time"))
            pharmacy.PickUpTime = buffer.toString().trim();

        if(localName.equals("Min_Pickup_Time"))
            pharmacy.MinPickupTime = buffer.toString().trim();


        if(localName.equals("Xfer_Pickup_Time"))
            pharmacy.XferPickUpTime = buffer.toString().trim();

        // Inside CsPharmacy the Address text goes to the pharmacy; outside it the closing tag
        // instead hands the Address object to billingMgr below.
        if(localName.equals("Address") && insidePharmacy)
            pharmacy.Address = buffer.toString().trim();

        if(localName.equals("City"))
            pharmacy.City = buffer.toString().trim();

        if(localName.equals("State"))
            pharmacy.State = buffer.toString().trim();

        if(localName.equals("Phone"))
            pharmacy.PhoneNum = buffer.toString().trim();

        if(localName.equals("SunOpen"))
            pharmacy.SunOpenTime = buffer.toString().trim();

        if(localName.equals("SunClose"))
            pharmacy.SunCloseTime = buffer.toString().trim();

        if(localName.equals("MonOpen"))
            pharmacy.MonOpenTime = buffer.toString().trim();

        if(localName.equals("MonClose"))
            pharmacy.MonCloseTime = buffer.toString().trim();

        if(localName.equals("TueOpen"))
            pharmacy.TueOpenTime = buffer.toString().trim();

        if(localName.equals("TueClose"))
            pharmacy.TueCloseTime = buffer.toString().trim();

        if(localName.equals("WedOpen"))
            pharmacy.WedOpenTime = buffer.toString().trim();

        if(localName.equals("WedClose"))
            pharmacy.WedCloseTime = buffer.toString().trim();

        if(localName.equals("ThuOpen"))
            pharmacy.ThuOpenTime = buffer.toString().trim();

        if(localName.equals("ThuClose"))
            pharmacy.ThuCloseTime = buffer.toString().trim();

        if(localName.equals("FriOpen"))
            pharmacy.FriOpenTime = buffer.toString().trim();

        if(localName.equals("FriClose"))
            pharmacy.FriCloseTime = buffer.toString().trim();

        if(localName.equals("SatOpen"))
            pharmacy.SatOpenTime = buffer.toString().trim();

        if(localName.equals("SatClose"))
            pharmacy.SatCloseTime = buffer.toString().trim();

        if(localName.equals("Nameplate"))
            pharmacy.Nameplate = buffer.toString().trim();

        if(localName.equals("Delivery_Options"))
            pharmacy.DeliveryOptions = buffer.toString().trim();

        if(localName.equals("FormattedHours"))
            pharmacy.FormattedHours = buffer.toString().trim();

        // Only the exact text 1 turns the flag on; 0, true or an empty tag all give false.
        if(localName.equals("AllowAutoRefills")){
        	String isAutoRefill = buffer.toString().trim();

        	if(isAutoRefill.equals("1"))
        		pharmacy.AllowAutoRefills = true;
        	else
        		pharmacy.AllowAutoRefills = false;
        }

        if(localName.equals("AllowRefillReminders")){
        	String autoReminders = buffer.toString().trim();

        	if(autoReminders.equals("1"))
        		pharmacy.AllowRefillReminders = true;
        	else
        		pharmacy.AllowRefillReminders = false;
        }
        
        // These lowercase tags fill the current Address, which startElement replaces whenever an
        // Address opens, including inside CsPharmacy.
        if(localName.equals("state"))
        	address.setState(buffer.toString().trim());
        
        if(localName.equals("city"))
        	address.setCity(buffer.toString().trim());
        
        if(localName.equals("zip"))
        	address.setZip(buffer.toString().trim());
        
        if(localName.equals("addr1"))
        	address.setAddress(buffer.toString().trim());
        
        if(localName.equals("type"))
        	address.setType(buffer.toString().trim());
        
        // Integer.parseInt throws NumberFormatException on empty or non-numeric text; unlike Copay
        // below, it is not caught here, nor for CCID and the linked IDs.
        if(localName.equals("AddrID"))
        	addrId = Integer.parseInt(buffer.toString().trim());
        
        if(localName.equals("last4"))
        	creditCard.setLast4Digits(buffer.toString().trim());
        
        if(localName.equals("fname"))
        	creditCard.setFirstName(buffer.toString().trim());
        
        if(localName.equals("lname"))
        	creditCard.setLastName(buffer.toString().trim());
        
        if(localName.equals("cc_type"))
        	creditCard.setCardType(buffer.toString().trim());
        
        // ExpirationDate is an inner class, so it is built on the current card instance.
        if(localName.equals("exp_date"))
        	creditCard.setExpirationDate(creditCard.new ExpirationDate(buffer.toString().trim()));
        
        if(localName.equals("status"))
        	creditCard.setStatus(buffer.toString().trim());
        
        if(localName.equals("CCID"))
        	ccId = Integer.parseInt(buffer.toString().trim());
        
        if(localName.equals("LinkedAddrID"))
        	linkedAddrId = Integer.parseInt(buffer.toString().trim());
        
        if(localName.equals("LinkedCCID"))
        	linkedCcId = Integer.parseInt(buffer.toString().trim());
        
        // Hands over the finished card with the ccId read inside it; startElement gives the next
        // card a new object.
        if(localName.equals("CreditCardInfo"))
        	billingMgr.addCreditCard(creditCard, ccId);
        
        if(localName.equals("Address") && !insidePharmacy)
        	billingMgr.addShippingAddress(address, addrId);
        
        // Linked only when both IDs were read: with LinkedAddrID 3 and LinkedCCID 7 the
        // prescription goes to billingMgr; if either tag is missing it stays at -1 and the
        // prescription is only in the prescriptions list.
        if(localName.equals("Prescription")){
        	if(linkedAddrId >= 0 && linkedCcId >= 0)
        		billingMgr.addPrescription(prescription, linkedAddrId, linkedCcId);
        }
        
        // Clearing the flag here lets later Address tags count as shipping addresses again.
        if(localName.equals("CsPharmacy"))
        	insidePharmacy = false;
        
        if(localName.equals("DeliveryInfo"))
        	delivery.DeliveryInfo = buffer.toString().trim();
        
        if(localName.equals("DeliveryType"))
        	delivery.DeliveryType = buffer.toString().trim();
        
        // The delivery object was created when CsDelivery opened, so each entry in DeliveryList is
        // a separate object.
        if(localName.equals("CsDelivery"))
        	pharmacy.DeliveryList.add(delivery);

        if(localName.equals("Orig_Rx_Number"))
            prescription.OrigRxNumber = buffer.toString().trim();

        // A blank or non-numeric copay is logged and stored as 0 instead of stopping the parse.
        if(localName.equals("Copay")){
            try{
                prescription.Copay = Integer.parseInt(buffer.toString().trim());
            }catch(NumberFormatException e){
                Log.e("CyberScript", "Could not parse copay in xml response", e);
                prescription.Copay = 0;
            }
        }
    }

    
    public BillingMgr getBillingInfo(){
    	return billingMgr;
    }
    
    /**
     * doPostLoadProcessing runs on every call, so calling this twice runs it twice; call it after
     * parsing completes.
     */
    public CsPharmacy getPharmacy(){
        pharmacy.doPostLoadProcessing();
    	return pharmacy;
    }
    
    /**
     * Holds every Prescription element in document order, linked or not.
     */
    public ArrayList<CPrescription> getPrescriptions(){
    	return prescriptions;
    }
    
    public void startElement(String namespaceUri, String localName, String qName, Attributes atts){
        buffer.reset();

        if(localName.equals("CsPharmacy"))
            insidePharmacy = true;

        // The new prescription is added to the list when it opens, so its fields are filled in
        // place; resetting the linked IDs keeps one prescription's links from carrying into the
        // next.
        if(localName.equals("Prescription")){
            prescription = new CPrescription();
            prescriptions.add(prescription);
            linkedAddrId = -1;
            linkedCcId = -1;
        }
        
        // Fresh objects here keep the next record's fields from being written into the object
        // already handed to billingMgr or DeliveryList.
        if(localName.equals("Address"))
        	address = new Address();
        
        if(localName.equals("CreditCardInfo"))
        	creditCard = new CreditCard();
        
        if(localName.equals("CsDelivery"))
        	delivery = new CsDelivery();
    }
}
