/*
 * Joins BaseAdapter with item click handling in one abstract adapter type, adding no members.
 */
package com.zaltefen.cyberscript.adapters;

import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * Concrete subclasses must supply getCount, getItem, getItemId, getView and onItemClick.
 */
public abstract class CardListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{
}
