package com.zaltefen.cyberscript.models;

import com.zaltefen.cyberscript.SAXhandlers.ResponseErrorSaxHandler;

import java.io.PrintStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Error code and text read from an XML error response.
 */
public class ResponseError 
{
	// Contains variables for the data fields - Error Code and Error Text
	public String ErrorCode = "";
	public String ErrorText = "";
	
	// Responsible for creating the Response Error and returns the error
	public static ResponseError FromXml (String data)
	{
		ResponseError error = null;
    	try
		{
    		SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// Never resolve external entities
			reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            
			ResponseErrorSaxHandler handler = new ResponseErrorSaxHandler();
			reader.setContentHandler(handler);
			reader.parse( new InputSource( new StringReader( data ) ) );
			
			error = handler.getError();
		} 
		catch (Exception e) 
		{
	        e.printStackTrace();
		}
		return error;
	}
    
    // Responsible for printing the Error Info
    public void print (PrintStream pw)
    {
        pw.println("Error Info: ");
		pw.println(" ErrorCode  -> " + ErrorCode);
		pw.println(" ErrorText -> " + ErrorText);
    }
}
