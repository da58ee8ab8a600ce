/*
 * Holds one watch list as a title, an enabled flag, a list of gStk entries and a separate list of
 * last values, along with the ListView and adapter that display it. The class is Serializable, but
 * listView and adptr are transient, so a deserialized instance has both as null. Callers must
 * attach them again through setListView and setAdptr before using them.
 */
package com.jalrovan.worldstockmarket.gf;

import android.widget.ListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClsCustomWatch implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private boolean isListEnabled = false;
	private String Title = "";
	private List<gStk> list = new ArrayList<gStk>();
	/**
	 * Transient, so this view and the adapter below are not written during serialization.
	 */
	private transient ListView listView;
	private transient CustomWatchListAdapter adptr;
	private List<String> listLastValues=new ArrayList<String>();
	
	public ClsCustomWatch(List<gStk> ListCustomWatch,String Title,CustomWatchListAdapter adptr,ListView listView,boolean isListEnabled)
	{
		this.Title=Title;
		this.isListEnabled = isListEnabled; 
		// Stored by reference, so later changes the caller makes to this list show here too.
		this.list = ListCustomWatch;
		this.adptr = adptr;
		this.listView=listView;
		// Always starts empty; unlike the other fields, the last values are not taken from the
		// caller.
		listLastValues=new ArrayList<String>();
	}

	public boolean isListEnabled() {
		return isListEnabled;
	}

	public void setListEnabled(boolean isListEnabled) {
		this.isListEnabled = isListEnabled;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public List<gStk> getList() {
		return list;
	}

	public void setList(List<gStk> list) {
		this.list = list;
	}

	public ListView getListView() {
		return listView;
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public CustomWatchListAdapter getAdptr() {
		return adptr;
	}

	public void setAdptr(CustomWatchListAdapter adptr) {
		this.adptr = adptr;
	}

	public List<String> getListLastValues() {
		return listLastValues;
	}

	public void setListLastValues(List<String> listLast) {
		this.listLastValues = listLast;
	}
	
	
}
