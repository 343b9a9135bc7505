/*
 * Fills one CsPharmacy from a pharmacy lookup XML response as a SAX parser walks it. startElement
 * clears the shared buffer, characters appends element text, and endElement copies the buffered
 * text, untrimmed, into the field whose tag just closed. Tags are matched by local name at any
 * depth, so a tag that appears more than once leaves its last value, and unmatched tags are
 * ignored. getPharmacy returns the same object being filled, so it is complete only after parsing
 * ends.
 */
package com.zaltefen.cyberscript.SAXhandlers;

import com.zaltefen.cyberscript.models.CsPharmacy;

import java.io.CharArrayWriter;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class PharmacyLookUpSAXHandler extends DefaultHandler {
	/**
	 * handles parsing the pharmacy lookup SAX response
	 * 
	 */
	public CsPharmacy pharmacy;
	/**
	 * Holds the text seen since the latest opening tag; only startElement clears it.
	 */
	public CharArrayWriter buffer;
	
	public PharmacyLookUpSAXHandler(){
		pharmacy = new CsPharmacy();
		buffer = new CharArrayWriter();
	}
	
	public void characters(char[] ch, int start, int len){
		buffer.write(ch, start, len);
	}
	
	/**
	 * Each name is tested with its own if, not else-if, so every closing tag runs all the checks;
	 * at most one matches because the names differ.
	 */
	public void endElement(String namespaceUri, String localName, String qName){
		if(localName.equals("Number"))
			pharmacy.PharmNo = buffer.toString();
		
		if(localName.equals("Xfer_Pickup_Time"))
			pharmacy.XferPickUpTime = buffer.toString();
		
		if(localName.equals("Pickup_Time"))
			pharmacy.PickUpTime = buffer.toString();

		if(localName.equals("Min_Pickup_Time"))
			pharmacy.MinPickupTime = buffer.toString();

		
		// Any Address tag fills this, with no check of its parent element.
		if(localName.equals("Address"))
			pharmacy.Address = buffer.toString();

		
		if(localName.equals("City"))
			pharmacy.City = buffer.toString();

		
		if(localName.equals("State"))
			pharmacy.State = buffer.toString();
		
		if(localName.equals("Phone"))
			pharmacy.PhoneNum = buffer.toString();
		
		if(localName.equals("SunOpen"))
			pharmacy.SunOpenTime = buffer.toString();
		
		if(localName.equals("SunClose"))
			pharmacy.SunCloseTime = buffer.toString();
		
		if(localName.equals("MonOpen"))
			pharmacy.MonOpenTime = buffer.toString();
		
		if(localName.equals("MonClose"))
			pharmacy.MonCloseTime = buffer.toString();
		
		if(localName.equals("TueOpen"))
			pharmacy.TueOpenTime = buffer.toString();
		
		if(localName.equals("TueClose"))
			pharmacy.TueCloseTime = buffer.toString();
		
		if(localName.equals("WedOpen"))
			pharmacy.WedOpenTime = buffer.toString();
		
		if(localName.equals("WedClose"))
			pharmacy.WedCloseTime = buffer.toString();
		
		if(localName.equals("ThuOpen"))
			pharmacy.ThuOpenTime = buffer.toString();
		
		if(localName.equals("ThuClose"))
			pharmacy.ThuCloseTime = buffer.toString();
		
		if(localName.equals("FriOpen"))
			pharmacy.FriOpenTime = buffer.toString();
		
		if(localName.equals("FriClose"))
			pharmacy.FriCloseTime = buffer.toString();
		
		if(localName.equals("SatOpen"))
			pharmacy.SatOpenTime = buffer.toString();
		
		if(localName.equals("SatClose"))
			pharmacy.SatCloseTime = buffer.toString();
		
		if(localName.equals("Nameplate"))
			pharmacy.Nameplate = buffer.toString();
		
		if(localName.equals("Delivery_Options"))
			pharmacy.DeliveryOptions = buffer.toString();
	}
	
	public CsPharmacy getPharmacy(){
		return pharmacy;
	}
	
	public void startElement(String namespaceUri, String localName, String qName, Attributes atts){
		buffer.reset();
	}
}
