/*
 * Reads an error reply from the server into a ResponseError as a SAX parser walks it: startElement
 * clears the buffer, characters appends text, and endElement copies it, untrimmed, into ErrorCode
 * or ErrorText when those tags close.
 */
package com.zaltefen.cyberscript.SAXhandlers;

import com.zaltefen.cyberscript.models.ResponseError;

import java.io.CharArrayWriter;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

//SAX parser for parsing errors from the server
public class ResponseErrorSaxHandler extends DefaultHandler {

    public ResponseError error;
    public CharArrayWriter buffer;

    public ResponseErrorSaxHandler(){
        error = new ResponseError();
        buffer = new CharArrayWriter();
    }

    public void characters(char[] ch, int start, int len){
        buffer.write(ch, start, len);
    }

    public void endElement(String namespaceUri, String localName, String qName){
        if(localName.equals("Error_Code")){
            error.ErrorCode = buffer.toString();
        }

        if(localName.equals("Error_Text")){
            error.ErrorText = buffer.toString();
        }
    }

    /**
     * Returns the object being filled; if neither tag appears its fields keep whatever the
     * ResponseError constructor left in them.
     */
    public ResponseError getError(){
        return error;
    }

    public void startElement(String namespaceUri, String localName, String qName, Attributes atts){
        buffer.reset();
    }
}
