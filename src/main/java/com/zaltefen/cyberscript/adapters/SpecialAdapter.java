/*
 * Extends SimpleAdapter's row binding. When the row layout contains the pharmacy selection button,
 * it gets a background drawable fetched from the shared image manager under the name "bluebutton".
 */
package com.zaltefen.cyberscript.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;

import com.zaltefen.cyberscript.activities.base;
import com.yalehealth.cyberscript.R;

import java.util.HashMap;
import java.util.List;

public class SpecialAdapter extends SimpleAdapter {
    public int[] keys; 
	public SpecialAdapter(Context context, List<HashMap<String, 
		    		String>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		keys = new int[] {822083583, 811048538};
	}
	
	public void clear() {
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		int i = position % keys.length;
		Button button = (Button) view.findViewById(R.id.BtnSelectPharmacy);
		// Rows whose layout lacks the button are returned as SimpleAdapter built them.
		if (button != null)
			button.setBackgroundDrawable(base.imageMgr.lookup("bluebutton"));

		return view;
	}
}
