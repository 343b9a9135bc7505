package com.zaltefen.cyberscript.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.yalehealth.cyberscript.R;

import java.util.List;

/**
 * Spinner adapter with a title item at position 0. Once a real item has been
 * selected, position 0 displays the currently selected item instead of the title.
 */
public class SpinnerWithTitleAdapter extends ArrayAdapter<String> implements AdapterView.OnItemSelectedListener {

	/**
	 * selectedPosition is in adapter positions, so it is one more than the index into items.
	 */
	public int selectedPosition = 0;
	public boolean hasSelection = false;
	public Context context;
	public List<String> items;
	public OnSpinnerItemSelectedListener listener;
	public String title;

	public interface OnSpinnerItemSelectedListener {
		public void onSpinnerItemSelected(String item, int position);
	}

	public SpinnerWithTitleAdapter(Context context, int textViewResourceId, List<String> objects, String title, OnSpinnerItemSelectedListener listener) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.items = objects;
		this.title = title;
		this.listener = listener;
	}

	/**
	 * Increase the length of the list by one to accomodate the title.
	 * @return Size of list
	 */
	@Override
	public int getCount() {
		// Position 0 is the title, and items follow from position 1 onward.
		return items.size() + 1;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View v = super.getDropDownView(position, convertView, parent);
		if(position == 0) {
			v.setBackgroundColor(context.getResources().getColor(R.color.ListItemBackground));
		} else {
			v.setBackgroundColor(context.getResources().getColor(android.R.color.white));
		}
		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Before any selection the closed spinner shows a plain title view. Afterwards, position 0
		// renders the selected item's view.
		if(position == 0) {
			if (!hasSelection) {
				TextView v = new TextView(context);
				v.setText(title);
				v.setTextSize(18);
				return v;
			} else{
				return super.getView(selectedPosition, convertView, parent);
			}
		}
		return super.getView(position, convertView, parent);
	}

	/**
	 * Notify listener when a non-title element is selected.
	 * @param parent Parent view
	 * @param view Selected view
	 * @param position Selected position
	 * @param id Item selected
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Choosing the title row is ignored, so the listener only ever gets real items with
		// zero-based indices. The listener must be non-null.
		if (position != 0) {
			String item = items.get(position - 1);
			listener.onSpinnerItemSelected(item, position - 1);
			hasSelection = true;
			selectedPosition = position;
			// A refresh is needed so position 0 redraws with the new selection.
			notifyDataSetChanged();
		}
	}

	/**
	 * Get item shifted by one position.
	 */
	@Override
	public String getItem(int i) {
		if(i == 0) {
			return title;
		}
		// Example: adapter position 3 maps to items index 2.
		return items.get(i - 1);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Not used
	}
}
