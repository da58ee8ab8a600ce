/*
 * An ArrayAdapter for gStk items that keeps its own reference to the item list in _objects.
 * getItem and getCount read from _objects rather than from the base class's storage.
 * notifyDataSetChanged(List) swaps in a new list before asking the base class to refresh.
 */
package com.jalrovan.worldstockmarket.gf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

@SuppressLint("ResourceAsColor") public class CustomWatchListAdapter extends ArrayAdapter<gStk> 
{
	private int resource;
	private static final String Tag = "WSM/CustWLA";
	@SuppressWarnings("unused")
	private LayoutInflater inflater;
	@SuppressWarnings("unused")
	private Context context;
	private List<gStk> _objects;

	@SuppressLint("UseSparseArrays") public CustomWatchListAdapter(Context context, int resource, List<gStk> objects)
	{
		super(context, resource, objects);
		this.resource = resource;
		inflater = LayoutInflater.from(context);
		this.context = context;
		// At first this is the same list handed to the base class; it only differs after
		// notifyDataSetChanged(List) replaces it.
		_objects = objects;
	}

	/**
	 * The base notification runs after _objects is replaced.
	 */
	public void notifyDataSetChanged(List<gStk> objects) {
		_objects = objects;
		super.notifyDataSetChanged();
	}

	/**
	 * Reads _objects rather than the base adapter's own list. The count also comes from
	 * _objects.
	 */
	@Override
	public gStk getItem(int index) {
		// The index must be below _objects.size(), otherwise List.get throws
		// IndexOutOfBoundsException.
		return _objects.get(index);
	}

	@Override
	public int getCount() {
		return _objects.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
     return null ;
	}
}
