/*
 * Declares one method that returns a payload's header string.
 */
package com.zaltefen.cyberscript.networking;

public interface JsonData {
	public String getHeader();
}
