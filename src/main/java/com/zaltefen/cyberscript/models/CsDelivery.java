/*
 * Serializable pair of delivery type and description strings, both empty rather than null until
 * set.
 */
package com.zaltefen.cyberscript.models;

import java.io.Serializable;

public class CsDelivery implements Serializable {

	public static final long serialVersionUID = 7619614201290938299L;

	public String DeliveryInfo = "";
	public String DeliveryType = "";
}
