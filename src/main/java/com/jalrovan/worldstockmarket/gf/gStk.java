/*
 * Holds one quote record as strings plus a few flags, with @SerializedName keys that match the
 * field names for Gson. A record can be built three ways: from explicit values, as an all-empty
 * record, or from a JSONObject with short keys such as "t", "l" and "cp". The JSON path also
 * derives the market-open flag from "s". The delete mark is a plain flag that callers set and
 * clear through paired accessors.
 */
package com.jalrovan.worldstockmarket.gf;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class gStk implements Serializable{
	/**
	 * None of the constructors touch these three fields, so they keep these initial values unless
	 * assigned directly.
	 */
	@SerializedName("useMV2Obj")
	public boolean useMV2Obj=false;
	@SerializedName("msnV2Sym")
	public String msnV2Sym="";
	@SerializedName("y7Sym")
	public String y7Sym="";

	private static final long serialVersionUID = 1L;
	@SerializedName("_id") private String _id;
	@SerializedName("_tik") private String _tik;
	@SerializedName("_exchg") private String _exchg;
	@SerializedName("_last") private String _last;
	@SerializedName("_plast") private String _plast; 
	@SerializedName("_l_cur") private String _l_cur;    
	@SerializedName("_s") private String _s;     
	@SerializedName("_ltt") private String _ltt;    
	@SerializedName("_lt") private String _lt;
	@SerializedName("_change") private String _change;
	@SerializedName("_cPer") private String _cPer;
	@SerializedName("_ccol") private String _ccol;
	@SerializedName("_name") private String _name;
	@SerializedName("_hi") private String _hi;
	@SerializedName("_lo") private String _lo;
	@SerializedName("_vo") private String _vo;
	@SerializedName("_op") private String _op;
	@SerializedName("_hi52") private String _hi52;
	@SerializedName("_lo52") private String _lo52;
	/**
	 * Transient, so it is left out of Java serialization and of Gson output by default; after
	 * either round trip it is null.
	 */
	private transient Bitmap _graph;
	@SerializedName("_markDelete") private boolean _markDelete;
	@SerializedName("_avvo") private String _avvo;
	@SerializedName("_beta") private String _beta;
	@SerializedName("_pe") private String _pe;
	@SerializedName("_fwpe") private String _fwpe;
	@SerializedName("_mc") private String _mc;
	@SerializedName("_shares") private String _shares;
	@SerializedName("_inst_own") private String _inst_own;
	@SerializedName("_market_status") private boolean _market_status;
	@SerializedName("_eps") private String _eps;
	@SerializedName("_prev_close") private String _prev_close;	
	@SerializedName("_prev_high") private String _prev_high;	
	@SerializedName("_prev_low") private String _prev_low;	
	@SerializedName("_div") private String _div;	
	@SerializedName("_yld") private String _yld;
		
	/**
	 * Fields not passed in start as "" and _id starts empty. div and yld are turned from null into
	 * "", but every other argument is stored exactly as given, null included.
	 */
	public gStk(String TIC, String name, String exchg, String last, String plast, String change, String cPer, 
			String ccol, String hi, String lo, String op, String div, String yld)
	{
		this._id="";
		this._tik=TIC;
		this._exchg=exchg;
		this._last=last;
		this._plast=plast;
		this._l_cur="";
		this._s="";
		this._ltt="";
		this._lt="";
		this._change=change;
		this._cPer=cPer;
		this._ccol=ccol;
		this._name=name;
		this._hi=hi;
		this._lo=lo;
		this._vo="";
		this._op=op;
		this._hi52="";
		this._lo52="";
		this._graph = null;
		this._markDelete = false;
		this._avvo = "";
		this._beta = "";
		this._pe = "";
		this._fwpe = "";
		this._mc = "";
		this._shares = "";
		this._inst_own = "";
		this._market_status = false;
		this._eps = "";
		this._prev_close = "";
		this._prev_high = "";
		this._prev_low = "";
		// For example, div = null gives _div = "", while div = "1.2" is kept as is.
		if(div != null)
			this._div = div;
		else 
			this._div = "";
		if(yld != null)
			this._yld = yld;
		else
			this._yld = "";
		
	}

	/**
	 * Sets every String field to "", so when Gson or another caller uses this constructor, any
	 * field missing from the input reads as "" rather than null.
	 */
	public gStk()
	{
		this._id="";
		this._tik="";
		this._exchg="";
		this._last="";
		this._plast="";
		this._l_cur="";
		this._s="";
		this._ltt="";
		this._lt="";
		this._change="";
		this._cPer="";
		this._ccol="";
		this._name="";
		this._hi="";
		this._lo="";
		this._vo="";
		this._op="";
		this._hi52="";
		this._lo52="";
		this._graph = null;
		this._markDelete = false;
		this._avvo = "";
		this._beta = "";
		this._pe = "";
		this._fwpe = "";
		this._mc = "";
		this._shares = "";
		this._inst_own = "";
		this._market_status = false;
		this._eps = "";
		this._prev_close = "";
		this._prev_high = "";
		this._prev_low = "";
		this._div = "";
		this._yld = "";
		
	}
	
	/**
	 * Each getString key is required, and a missing key throws JSONException. Only div and yld are
	 * optional. _plast is never assigned here, so it stays null until set_plast is called.
	 */
	public gStk(JSONObject object) throws JSONException
	{
		this._markDelete = false;        //reset the delete flag
		
		this._id = object.getString("id");
		this._tik = object.getString("t");
		this._exchg = object.getString("e");
		this._last = object.getString("l");
		this._l_cur = object.getString("l_cur");
		this._s = object.getString("s");          //Gets the market status
		// If "s" is empty, neither branch runs and _market_status keeps its default of false.
		if( this._s.length() >0)
		{
		  // Only the first character counts: for example, "1" or "1x" sets the status to true,
		  // while "0" sets it to false.
		  if(this._s.charAt(0) == '1') //market open is 1
		  {
		      this.set_market_status(true);
		  }
		  else
		  {
			  this.set_market_status(false);
			}
		}
		
		this._ltt = object.getString("ltt");      //Gets time of last trade
		this._lt = object.getString("lt");        // gets last trade date and time
		this._change = object.getString("c");     //change in price
		this._cPer = object.getString("cp");      //change in percentage
		this._ccol = object.getString("ccol");
		this._name = object.getString("name");
		
		// replaceAll treats these as regular expressions, but they contain no special characters,
		// so they match literally and anywhere in the name. For example, "A x26 B" becomes "A &
		// B".
		this._name = this._name.replaceAll("x26", "&");
		this._name = this._name.replaceAll("x2F", "/");
		this._name = this._name.replaceAll("x27", "'");
		
		this._hi = object.getString("hi");
		this._lo = object.getString("lo");
		this._vo = object.getString("vo");
		this._op = object.getString("op");
		this._hi52 = object.getString("hi52");     //52 week high
		this._lo52 = object.getString("lo52");     //52 week low
		
		this._markDelete = false;
		this._avvo = object.getString("avvo");
		this._beta = object.getString("beta");
		this._pe = object.getString("pe");
		this._fwpe = object.getString("fwpe");
		this._mc = object.getString("mc");
		this._shares = object.getString("shares");
		this._inst_own = object.getString("inst_own");
		this._eps = object.getString("eps");
		// The JSON carries no previous-day values, so these start empty and are filled only
		// through their setters.
		this._prev_close = "";
		this._prev_high = "";
		this._prev_low = "";
		
		// optString returns "" when the key is missing, so a response without dividend data still
		// builds a record.
		this._div = object.optString("div", "");
		this._yld = object.optString("yld", "");
		
	}
	
	public Bitmap get_graph() {
		return _graph;
	}
	public void set_graph(Bitmap _graph) {
		this._graph = _graph;
	}
	/**
	 * Gives the only way to fill _plast on a record built from JSON.
	 */
	public void set_plast(String plast) {
		this._plast = plast;
	}
	public String get_id() {
		return _id;
	}
	public String get_tik() {
		return _tik;
	}
	/**
	 * Returns the same field as get_exchg.
	 */
	public String get_e() {
		return _exchg;
	}
	public String get_last() {
		return _last;
	}
	public String get_l_cur() {
		return _l_cur;
	}
	public String get_s() {
		return _s;
	}
	public String get_ltt() {
		return _ltt;
	}
	public String get_lt() {
		return _lt;
	}
	public String get_change() {
		return _change;
	}
	/**
	 * Returns the same field as get_cPer.
	 */
	public String get_cp() {
		return _cPer;
	}
	public String get_ccol() {
		return _ccol;
	}
	
	public String get_name() {
		return _name;
	}
	
	public String get_hi() {
		return _hi;
	}
	public String get_lo() {
		return _lo;
	}
	public String get_op() {
		return _op;
	}
	public String get_vo() {
		return _vo;
	}
	
	public String get_hi52() {
		return _hi52;
	}
	public String get_lo52() {
		return _lo52;
	}
	
	public String get_plast() {
		return _plast;
	}
	/**
	 * Reads the same flag as is_markDelete.
	 */
	public boolean isMarkDelete() {
		return _markDelete;
	}
	/**
	 * Always sets the flag to true; clrMarkDelete sets it back, and set_markDelete accepts either
	 * value.
	 */
	public void setMarkDelete() {
		this._markDelete = true;
	}
	public void clrMarkDelete() {
		this._markDelete = false;
	}
	
	public boolean is_market_status() {
		return _market_status;
	}

	/**
	 * Only the JSON constructor sets this automatically; everywhere else it changes only when
	 * called directly.
	 */
	public void set_market_status(boolean _market_status) {
		this._market_status = _market_status;
	}

	public String get_avvo() {
		return _avvo;
	}

	public void set_avvo(String _avvo) {
		this._avvo = _avvo;
	}

	public String get_pe() {
		return _pe;
	}

	public void set_pe(String _pe) {
		this._pe = _pe;
	}

	public String get_fwpe() {
		return _fwpe;
	}

	public void set_fwpe(String _fwpe) {
		this._fwpe = _fwpe;
	}

	public String get_mc() {
		return _mc;
	}

	public void set_mc(String _mc) {
		this._mc = _mc;
	}

	public String get_shares() {
		return _shares;
	}

	public void set_shares(String _shares) {
		this._shares = _shares;
	}

	public String get_inst_own() {
		return _inst_own;
	}

	public void set_inst_own(String _inst_own) {
		this._inst_own = _inst_own;
	}

	public String get_beta() {
		return _beta;
	}

	public void set_beta(String _beta) {
		this._beta = _beta;
	}

	public String get_eps() {
		return _eps;
	}

	public void set_eps(String _eps) {
		this._eps = _eps;
	}

	public String get_prev_close() {
		return _prev_close;
	}

	public void set_prev_close(String _prev_close) {
		this._prev_close = _prev_close;
	}

	public String get_prev_high() {
		return _prev_high;
	}

	public void set_prev_high(String _prev_high) {
		this._prev_high = _prev_high;
	}

	public String get_prev_low() {
		return _prev_low;
	}

	public void set_prev_low(String _prev_low) {
		this._prev_low = _prev_low;
	}

	public String get_div() {
		return _div;
	}

	public void set_div(String _div) {
		this._div = _div;
	}

	public String get_yld() {
		return _yld;
	}

	public void set_yld(String _yld) {
		this._yld = _yld;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public void set_tik(String _tik) {
		this._tik = _tik;
	}

	public String get_exchg() {
		return _exchg;
	}

	public void set_exchg(String _exchg) {
		this._exchg = _exchg;
	}

	public void set_last(String _last) {
		this._last = _last;
	}

	public void set_l_cur(String _l_cur) {
		this._l_cur = _l_cur;
	}

	public void set_ltt(String _ltt) {
		this._ltt = _ltt;
	}

	public void set_lt(String _lt) {
		this._lt = _lt;
	}

	public void set_change(String _change) {
		this._change = _change;
	}

	public String get_cPer() {
		return _cPer;
	}

	public void set_cPer(String _cPer) {
		this._cPer = _cPer;
	}

	public void set_ccol(String _ccol) {
		this._ccol = _ccol;
	}

	public void set_name(String _name) {
		this._name = _name;
	}

	public void set_hi(String _hi) {
		this._hi = _hi;
	}

	public void set_lo(String _lo) {
		this._lo = _lo;
	}

	public void set_vo(String _vo) {
		this._vo = _vo;
	}

	public void set_op(String _op) {
		this._op = _op;
	}

	public void set_hi52(String _hi52) {
		this._hi52 = _hi52;
	}

	public void set_lo52(String _lo52) {
		this._lo52 = _lo52;
	}

	/**
	 * Changing _s here does not recompute _market_status; callers must update it separately with
	 * set_market_status.
	 */
	public void set_s(String _s) {
		this._s = _s;
	}

	public boolean is_markDelete() {
		return _markDelete;
	}

	public void set_markDelete(boolean _markDelete) {
		this._markDelete = _markDelete;
	}

	
	
}
