/*
 * Holds one watch list as a title plus its ticker array kept as JSON text, and converts it to and
 * from a JSON object string.
 */
package net;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class WHeader {


	@SerializedName("title")
	private String title;

	@SerializedName("data")
	private String data;

	/**
	 * Missing keys default to an empty title and an empty array; unparseable input leaves both
	 * fields null.
	 */
	public WHeader(String jwstr) {
		JSONObject jobj = null;
		try {
			jobj = new JSONObject(jwstr);
			this.title = jobj.optString("title","");
			this.data = jobj.optString("data","[]");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public WHeader(String title, String data) {
		this.title = title;
		this.data = data;
	}

	/**
	 * data is stored as a string value, so the ticker array stays nested JSON text.
	 */
	public String toJString(){
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("title", this.title);
			jobj.put("data", this.data);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
		}

		return jobj.toString();
	}

	public String getTitle () {
		return title;
	}

	public void setTitle (String title) {
		this.title = title;
	}

	public String getData () {
		return data;
	}

	public void setData (String data) {
		this.data = data;
	}

	private static final String TAG = "wsm/" + "WHeader";

}
