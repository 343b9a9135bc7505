/*
 * Turns a message-override XML document into a map from each element's local name to its raw text,
 * filled as a SAX parser calls these methods. Each startElement clears the buffer, characters
 * appends to it, and endElement stores it, so a repeated name keeps its last value.
 */
package com.zaltefen.cyberscript.SAXhandlers;

import java.io.CharArrayWriter;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

//Parser for Message Override
public class MsgOverrideSaxHandler extends DefaultHandler {

    public HashMap<String, String> overrides;
    public CharArrayWriter buffer;

    public MsgOverrideSaxHandler(){
        buffer = new CharArrayWriter();
        overrides = new HashMap<String, String>();
    }

    public void characters(char[] ch, int start, int len){
        buffer.write(ch, start, len);
    }

    public void endElement(String namespaceUri, String localName, String qName){

        // Skipping the root keeps it out of the map; at its end the buffer still holds the last
        // child's text and whatever followed it.
        if(!localName.equals("MsgOverride")){
            overrides.put(localName, buffer.toString());
        }
    }

    public HashMap<String, String> getOverrides(){
        return overrides;
    }

    public void startElement(String namespaceUri, String localName, String qName, Attributes atts){
        buffer.reset();
    }
}
