/*
 * Hosts a list view, a title text and a progress bar, and switches between a loading state and a
 * list state. It starts out showing the "Loading..." text; buildList attaches an adapter and shows
 * the list, resetList goes back to loading, setTitle shows a message without the progress bar, and
 * showList reveals the list again. Every method looks its views up through rootView, so none of
 * them may be called before onCreateView has run.
 */
package com.zaltefen.cyberscript.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.adapters.CardListAdapter;
import com.yalehealth.cyberscript.R;

public class CardListFragment extends Fragment {

	/**
	 * Stays null until onCreateView has inflated the layout.
	 */
	public View rootView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.card_list_fragment, container, false);
		
		TextView view;
		view = (TextView)rootView.findViewById(R.id.cardList_title);
		view.setText(base.MsgOvr.getString(getActivity(), R.string.Loading) + "...");
		
		rootView.setFocusable(false);
		
		return rootView;	
	}
	
	/**
	 * The adapter serves both as the list's adapter and as its item click listener, so a tap on a
	 * row goes to the adapter's own onItemClick.
	 */
	public void buildList(CardListAdapter list) {
		ListView listview;
		TextView title;
		ProgressBar progress;
		
		listview = (ListView)rootView.findViewById(R.id.cardList_listview);
		title = (TextView)rootView.findViewById(R.id.cardList_title);
		progress = (ProgressBar)rootView.findViewById(R.id.cardList_progressBar);
	
		listview.setOnItemClickListener(list);
		listview.setAdapter(list);
		// Forces a redraw with the adapter's current data, even when the same adapter is attached
		// again.
		list.notifyDataSetChanged();
		
		listview.setVisibility(View.VISIBLE);
		title.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
	}
	
	/**
	 * Sets list back to the "Loading..." message
	 */
	public void resetList() {
		ListView listview;
		TextView title;
		ProgressBar progress;
		
		listview = (ListView)rootView.findViewById(R.id.cardList_listview);
		title = (TextView)rootView.findViewById(R.id.cardList_title);
		progress = (ProgressBar)rootView.findViewById(R.id.cardList_progressBar);
		
		title.setText(base.MsgOvr.getString(getActivity(), R.string.Loading) + "...");
		
		listview.setVisibility(View.GONE);
		title.setVisibility(View.VISIBLE);
		progress.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Sets the new title and hides the progress bar
	 */
	public void setTitle(String title) {
		TextView titleText;
		ProgressBar progress;
		
		titleText = (TextView)rootView.findViewById(R.id.cardList_title);
		progress = (ProgressBar)rootView.findViewById(R.id.cardList_progressBar);
		
		// The list view's visibility is left unchanged, so the title can appear above a list that
		// is still shown.
		titleText.setVisibility(View.VISIBLE);
		titleText.setText(title);
		
		progress.setVisibility(View.GONE);
	}
	
	/**
	 * Shows the list, hiding the progress and title views
	 */
	public void showList() {
		ListView listview;
		TextView title;
		ProgressBar progress;
		
		listview = (ListView)rootView.findViewById(R.id.cardList_listview);
		title = (TextView)rootView.findViewById(R.id.cardList_title);
		progress = (ProgressBar)rootView.findViewById(R.id.cardList_progressBar);
		
		// Sets the same visibility as the end of buildList, but keeps whichever adapter is already
		// attached.
		listview.setVisibility(View.VISIBLE);
		title.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
	}
}
