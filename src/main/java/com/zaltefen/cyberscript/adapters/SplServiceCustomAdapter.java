/*
 * Shows a list of special services, each row with the service name, its raw selection flag as
 * text, and a checkbox image derived from that flag.
 */
package com.zaltefen.cyberscript.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltefen.cyberscript.models.SpecialService;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;

public class SplServiceCustomAdapter extends BaseAdapter {
	public LayoutInflater mInflater;
	/**
	 * This list is static, so each new adapter replaces the list that every instance reads through
	 * getCount, getItem and getView.
	 */
	public static ArrayList<SpecialService> mData = null;

	public SplServiceCustomAdapter(Context context, ArrayList<SpecialService> results) {

        mData = results;
        mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return mData.size();
    }

    public Object getItem(int position) {
        return mData.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public static class ServiceViewHolder {
        public TextView serviceView;
        public TextView selectedView;
        public ImageView checkImage;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

		ServiceViewHolder holder;

        // A new row inflates the layout and caches its three views in a holder stored as the tag;
        // recycled rows reuse that holder.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.splsvcrow, null);
            holder = new ServiceViewHolder();

            holder.checkImage = (ImageView) convertView.findViewById(R.id.checkboxImg);
            holder.serviceView = (TextView) convertView.findViewById(R.id.SplSvc_CELL);
            holder.selectedView = (TextView) convertView.findViewById(R.id.IsSplSvcSelected);

            convertView.setTag(holder);
        } else {
            holder = (ServiceViewHolder) convertView.getTag();
        }

        holder.serviceView.setText(mData.get(position).getSplSvc());
        holder.selectedView.setText(mData.get(position).getIsSelected());
        // Only the exact flag "N" shows the empty box, and any other value shows the filled one.
        if (mData.get(position).getIsSelected().equals("N")) {
        	holder.checkImage.setImageResource(R.drawable.cbempty);
        } else holder.checkImage.setImageResource(R.drawable.cbfull);

        return convertView;
    }
}
