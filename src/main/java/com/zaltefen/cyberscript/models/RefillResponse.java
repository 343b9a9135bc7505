package com.zaltefen.cyberscript.models;

import java.io.PrintStream;

/**
 * Holds the status code returned for a refill request, printable for debugging.
 */
public class RefillResponse 
{
	// Contains variables for the data fields - Status Code
	public String StatusCode = "";
	
	// Responsible for printing the Refill Response Info
	public void print(PrintStream pw)
	{
		pw.println("Refill Response Info: ");
		pw.println(" Status Code  -> " + StatusCode);
	}
	
	@Override
	public String toString()
    {    
		StringBuffer sb = new StringBuffer("Refill Response Info: \n");
		sb.append("Status Code  -> " + StatusCode);
	    return sb.toString();
    }
	
}
