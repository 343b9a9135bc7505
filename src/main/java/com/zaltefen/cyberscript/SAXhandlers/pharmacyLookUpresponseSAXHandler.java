/*
 * Builds a list of LocatorPharmacy objects from a store-locator XML response, one per CsStore
 * element, as a SAX parser walks it. startElement clears the buffer and, on CsStore, appends a
 * fresh pharmacy that later closing tags fill through currentPharmacy. Values are untrimmed, and
 * numeric fields are parsed straight from the text.
 */
package com.zaltefen.cyberscript.SAXhandlers;

import com.zaltefen.cyberscript.models.LocatorPharmacy;

import java.io.CharArrayWriter;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class pharmacyLookUpresponseSAXHandler extends DefaultHandler {

	public Vector<LocatorPharmacy> pharmacies;
	public CharArrayWriter buffer;
	/**
	 * Null until the first CsStore opens, so the tags handled in endElement must sit inside a
	 * CsStore.
	 */
	public LocatorPharmacy currentPharmacy;
	
	public pharmacyLookUpresponseSAXHandler(){
		
		pharmacies = new Vector<LocatorPharmacy>();
		buffer = new CharArrayWriter();
	}
	
	public void characters(char[] ch, int start, int len){
		buffer.write(ch, start, len);
	}
	
	public void endElement(String namespaceUri, String localName, String qName){
		
		
		
		if(localName.equals("Number"))
			currentPharmacy.PharmNo = buffer.toString();
		
		if(localName.equals("Address"))
			currentPharmacy.Address = buffer.toString();
		
		if(localName.equals("City"))
			currentPharmacy.City = buffer.toString();
		
		if(localName.equals("State"))
			currentPharmacy.State = buffer.toString();
		
		if(localName.equals("Zip"))
			currentPharmacy.Zip = buffer.toString();
		
		if(localName.equals("Phone"))
			currentPharmacy.Phone = buffer.toString();
		

		 // Repeated Spec_Svc tags are joined with a pipe, so values A then B give A|B; the first
		 // one replaces a blank or whitespace-only value.
		 if(localName.equals("Spec_Svc")){
			 if(currentPharmacy.SpecialitySvc.trim().equals(""))
				 currentPharmacy.SpecialitySvc = buffer.toString();
			 else
				 currentPharmacy.SpecialitySvc = currentPharmacy.SpecialitySvc + "|" + buffer.toString();
		 }
		
		if(localName.equals("Nameplate"))
			currentPharmacy.Nameplate = buffer.toString();
		
		 if(localName.equals("Location"))
			 currentPharmacy.Location = buffer.toString();
		 
		 if(localName.equals("Latitude"))
			 currentPharmacy.Latitude = Double.parseDouble(buffer.toString());
		 
		 if(localName.equals("Longitude"))
			 currentPharmacy.Longitude = Double.parseDouble(buffer.toString());
		 
		 // IsOpen must be an integer or parseInt throws; 1 gives true and any other number, such
		 // as 0 or 2, gives false.
		 if(localName.equals("IsOpen")){
			 int value = Integer.parseInt(buffer.toString());
			 
			 if(value == 1)
				 currentPharmacy.isOpen = true;
			 else
				 currentPharmacy.isOpen = false;
		 }
		 
		 if(localName.equals("FormattedHours"))
			 currentPharmacy.FormattedHours = buffer.toString();
	}
	
	public Vector<LocatorPharmacy> getPharmacy(){
		return pharmacies;
	}
	
	public void startElement(String namespaceUri, String localName, String qName, Attributes atts){
		buffer.reset();
		
		 if(localName.equals("CsStore")){
			 currentPharmacy = new LocatorPharmacy();
			 // Added when it opens, so the Vector holds the same object the later tags fill.
			 pharmacies.addElement(currentPharmacy);
		 }
	}
}
