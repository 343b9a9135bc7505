/*
 * Collects the text of every Spec_Svc element, in document order, into a Vector as a SAX parser
 * walks the document.
 */
package com.zaltefen.cyberscript.SAXhandlers;

import java.io.CharArrayWriter;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SpecialServiceSAXHandler extends DefaultHandler {

	public Vector<String> services;
	public CharArrayWriter buffer;
	
	public SpecialServiceSAXHandler(){
		services = new Vector<String>();
		buffer = new CharArrayWriter();
	}
	
	public void characters(char[] ch, int start, int len){
		buffer.write(ch, start, len);
	}
	
	public void endElement(String namespaceUri, String localName, String qName){
		// Values are stored untrimmed and duplicates are kept, so two equal Spec_Svc entries give
		// two list items.
		if(localName.equals("Spec_Svc")){
			services.addElement(buffer.toString());
		}
	}
	
	public Vector<String> getServices(){
		return services;
	}
	
	public void startElement(String namespaceUri, String localName, String qName, Attributes atts){
		buffer.reset();
	}
}
