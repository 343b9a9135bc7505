/*
 * Reads the status from a refill response XML document into a RefillResponse as a SAX parser calls
 * these methods; the buffer is cleared at each opening tag and read at each closing one.
 */
package com.zaltefen.cyberscript.SAXhandlers;

import com.zaltefen.cyberscript.models.RefillResponse;

import java.io.CharArrayWriter;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class RefillResponseSAXHandler extends DefaultHandler {

    public RefillResponse response;
    public CharArrayWriter buffer;

    public RefillResponseSAXHandler(){
        response = new RefillResponse();
        buffer = new CharArrayWriter();
    }

    public void characters(char[] ch, int start, int len){
        buffer.write(ch, start, len);
    }

    public void endElement(String namespaceUri, String localName, String qName){

        // Only Status is kept, untrimmed; other tags are ignored and a repeated Status overwrites
        // the earlier one.
        if(localName.equals("Status"))
            response.StatusCode = buffer.toString();
    }

    public RefillResponse getRefillResponse(){
        return response;
    }

    public void startElement(String namespaceUri, String localName, String qName, Attributes atts){

        buffer.reset();
    }
}
