/*
 * Holds a special service name and a string selection flag. Both start empty and change only
 * through plain setters.
 */
package com.zaltefen.cyberscript.models;

public class SpecialService 
{
	public String SplSvc = "";
	public String isSelected = "";
	
	public SpecialService() {
		super();
	}

	public String getSplSvc() {
		return SplSvc;
	}

	public void setSpecialSvc(String splSvc) {
		SplSvc = splSvc;
	}

	public String getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(String isSelected) {
		this.isSelected = isSelected;
	}



}
