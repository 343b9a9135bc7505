/*
 * Shows a modal multiple-choice list beside an anchor view and keeps each row's checked state in
 * an array local to the show call. The array starts from whether each label is in selected. A row
 * tap flips its entry, sets the row's check mark to match, and calls the handler at the same index
 * with the new value. options and handlers are matched by position, so handlers needs at least as
 * many entries as options.
 */
package com.zaltefen.cyberscript.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.zaltefen.cyberscript.activities.base;

import java.util.List;

/**
 * Drop-down list of toggles at an anchor; label i starts checked when it is in selected, and each
 * toggle tells handler i its new state. The list stays open across toggles.
 */
public class ListOptionsMapPopup {
    private Context context;
    private List<String> options;
    private List<String> selected;
    private List<ListOptionsMapHandler> handlers;

    public interface ListOptionsMapHandler {
        void handleMapOption(boolean isActive);
    }

    public ListOptionsMapPopup(Context context, List<String> options, List<String> selected, List<ListOptionsMapHandler> handlers) {
        this.context = context;
        this.options = options;
        this.selected = selected;
        this.handlers = handlers;
    }

    public void show(View anchor) {
        final ListPopupWindow popup = new ListPopupWindow(context);
        // Shared by the click listener and the loop below. Because it is made fresh on each show
        // call, a later call starts again from selected and forgets earlier toggles.
        final boolean[] states = new boolean[options.size()];
        popup.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, options));
        popup.setAnchorView(anchor);
        popup.setContentWidth(base.dpToPixels(context, 240));
        popup.setModal(true);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The array, not the ListView, holds the truth. setItemChecked then forces the
                // row's check mark to the array's value, whatever the tap itself did to it.
                states[position] = !states[position];
                popup.getListView().setItemChecked(position, states[position]);
                handlers.get(position).handleMapOption(states[position]);
            }
        });
        // ListPopupWindow builds its ListView in show(), so the choice mode and the first checks
        // can only be set after this call.
        popup.show();
        ListView list = popup.getListView();
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        for (int i = 0; i < options.size(); i++) {
            // contains compares with equals, so options ["A", "B"] with selected ["B"] start as
            // states [false, true].
            states[i] = selected.contains(options.get(i));
            list.setItemChecked(i, states[i]);
        }
    }
}
