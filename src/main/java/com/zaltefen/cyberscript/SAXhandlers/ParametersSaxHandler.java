/*
 * Flattens a parameters XML document into a map from local element name to untrimmed text, filled
 * as a SAX parser calls these methods. The buffer is cleared only at startElement, so it holds the
 * text seen since the latest opening tag.
 */
package com.zaltefen.cyberscript.SAXhandlers;

import java.io.CharArrayWriter;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ParametersSaxHandler extends DefaultHandler{

    public CharArrayWriter buffer;
    public HashMap<String, String> parameters;

    public ParametersSaxHandler(){

        buffer = new CharArrayWriter();
        parameters = new HashMap<String, String>();
    }

    @Override
    public void characters(char[] ch, int start, int len){
        buffer.write(ch, start, len);
    }

    @Override
    public void endElement(String namespaceUri, String localName, String qName) {
        // Every element is stored, parents included: for a root holding <a>x</a> and then a
        // newline, a maps to x and root maps to x plus the newline, because the buffer was not
        // cleared after a closed.
        parameters.put(localName, buffer.toString());
    }

    public HashMap<String, String> getParameters(){
        return parameters;
    }

    @Override
    public void startElement(String namespaceUri, String localName, String qName,
                             Attributes atts) {

        buffer.reset();
    }
}
