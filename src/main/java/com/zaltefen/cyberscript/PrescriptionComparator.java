package com.zaltefen.cyberscript;

import com.zaltefen.cyberscript.models.PrescriptionInfoSort;

import java.util.Comparator;
import java.util.Date;

/**
 * Sorts prescriptions by refill date with the newest first.
 */
public class PrescriptionComparator implements Comparator<PrescriptionInfoSort>
{
	@Override
	public int compare(PrescriptionInfoSort ps1, PrescriptionInfoSort ps2) {
		
		// -1 means ps1 < ps2 (ps1 must be earlier in list)
		// 0 means ps1 = ps2 (whatever order they were in before)
		// 1 means ps1 > ps2 (ps1 must come after in list)
	    
		//by Refill Date descending order
		Date rd1 = ps1.getRefillDate();
		Date rd2 = ps2.getRefillDate();
		if(rd1.compareTo(rd2) > 0) {
			return -1;
		} else if(rd1.compareTo(rd2) < 0) {
			return 1;
		}
		
		// Equal dates return 0, so a stable sort keeps their previous relative order.
		return 0;
		
	}
}
