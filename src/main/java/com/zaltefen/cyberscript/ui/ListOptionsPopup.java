/*
 * Shows a modal single-choice list beside an anchor view. A tap closes the list and passes the
 * tapped label, found by position in options, to the handler. Each show call builds a new popup,
 * so nothing carries over between calls.
 */
package com.zaltefen.cyberscript.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;

import com.zaltefen.cyberscript.activities.base;

import java.util.List;

/**
 * Drop-down list of option labels at an anchor; the chosen label's text goes to the handler.
 */
public class ListOptionsPopup {
    private Context context;
    private List<String> options;
    private ListOptionsHandler handler;

    public interface ListOptionsHandler {
        void handleOption(String option);
    }

    public ListOptionsPopup(Context context, List<String> options, ListOptionsHandler handler) {
        this.context = context;
        this.options = options;
        this.handler = handler;
    }

    public void show(View anchor) {
        final ListPopupWindow popup = new ListPopupWindow(context);
        popup.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, options));
        popup.setAnchorView(anchor);
        popup.setContentWidth(base.dpToPixels(context, 200));
        popup.setModal(true);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissed before the handler runs, so a handler that opens another popup or
                // screen does so after this one is gone.
                popup.dismiss();
                handler.handleOption(options.get(position));
            }
        });
        popup.show();
    }
}
