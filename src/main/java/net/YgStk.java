/*
 * Turns one quote record, given as a JSON object string, into a gStk for display. The constructor
 * copies selected keys into string fields. getGStkObj then works out a change style, a grouped
 * two-decimal price and a re-zoned trade time, and builds the gStk. It passes that object through
 * JSON to attach the 52-week range, volume and trade time. Parse failures along the way are caught
 * and logged, and the raw text stays in place. Fields the constructor does not read stay null
 * unless a setter fills them.
 */
package net;

import android.util.Log;

import com.jalrovan.worldstockmarket.gf.gStk;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class YgStk {
	
	public static final String CSVFormat = "snsxsl1sc1sp2soshsgsvsd1st1sdsysj1srsesj4sb4sr5sksjsa2ss1";
	public static final int CSVResultSize = 46;
	/**
	 * Maps an exchange code to a time-zone ID. The double-brace initializer makes an anonymous
	 * HashMap subclass, which is why a serialVersionUID is declared.
	 */
	public static final HashMap<String,String> EXG_TIMEZONES=new HashMap<String,String>(){
		private static final long serialVersionUID = 1L;
		
		{
			put("SES", "Asia/Singapore");
		}
	};
	
	private static final String Tag = "wsm/YgStk";

	public gStk getGStkObj() {
		// "chg" is the default and becomes "chr" only when the change parses below zero. A change
		// of "0" keeps "chg". An empty or non-numeric change (optString gives "" for a missing
		// key) throws NumberFormatException, which is logged, and also keeps "chg".
		String chgsty="chg";
		try {
			Double pchv=Double.parseDouble(_Change);
			if(pchv<0)
				chgsty="chr";
		} catch (NumberFormatException e) {
			e.printStackTrace();
			Log.e(Tag, e.toString());
		}
		
		
		// A parsed price is grouped and fixed to two decimals, so "1234.5" becomes "1,234.50". If
		// parsing fails, the raw text is kept. The same string fills both price arguments below.
		String pricestr=_LastTradePriceOnly;
		try {
			Double price=Double.parseDouble(pricestr);
			DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
			pricestr=decimalFormat.format(price);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			Log.e(Tag, e.toString());
		}
		
		
		// Arguments are positional in gStk's constructor order. The style computed above goes in
		// after the percent change, and the last two slots get empty strings.
		gStk gStk=new gStk(_symbol, _Name, _StockExchange, 
				pricestr, pricestr, _Change, 
				_ChangeinPercent, chgsty, _DaysHigh, _DaysLow, 
				_Open, "", "");
		// Set before the JSON round trip below. The 52-week range, volume and trade time are
		// attached only in that JSON, not through setters.
		gStk.set_avvo(_AverageDailyVolume);
		
		// Adds the space the " a" in the parse pattern expects, so "4:00pm" becomes "4:00 PM".
		// Only lower-case markers are replaced.
		_LastTradeTime=_LastTradeTime.replaceAll("am", " AM");
		_LastTradeTime=_LastTradeTime.replaceAll("pm", " PM");
		String dt_str=_LastTradeDate+" "+_LastTradeTime;
		// Locale.US keeps month and AM/PM text in English for both parsing and output.
		SimpleDateFormat srcFmt=new SimpleDateFormat("M/dd/yyyy h:mm a",Locale.US);
		srcFmt.setTimeZone(TimeZone.getTimeZone("US/Eastern"));
		// Output has no space before AM/PM and ends in the zone name, such as "4:00PM" followed by
		// the zone.
		SimpleDateFormat destFmt=new SimpleDateFormat("MMM d, h:mma z",Locale.US);
		String tzStr0=EXG_TIMEZONES.get(_StockExchange);
		srcFmt.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));
		TimeZone tz=TimeZone.getTimeZone("Asia/Singapore");
		// If parsing fails, the stack trace is printed and dt_str keeps the raw "date time" text.
		// That text still goes through the trimming below and is stored under "lt".
		try {
			Date dt=srcFmt.parse(dt_str);
			destFmt.setTimeZone(tz);
			dt_str=destFmt.format(dt);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Trims only zone names written as whole-hour offsets. "GMT+10:00" becomes "GMT+10" and
		// stays that way, because its second-to-last character is '1'. A suffix like ":30" does
		// not match, so the name is left whole.
		if(dt_str.endsWith(":00")){
			dt_str=dt_str.substring(0, dt_str.length()-":00".length());
			// shortens an offset zone name such as "GMT+08:00" to "GMT+8"
			if(dt_str.charAt(dt_str.length()-2)=='0'){
				dt_str=dt_str.substring(0, dt_str.length()-2)+dt_str.substring(dt_str.length()-1);
			}
		}
		// The object is serialized so extra keys can be added to the JSON. A new gStk is then
		// built from the enlarged object.
		String gStkJS=DataTaskUtils.getJSONStringFromObj(gStk);
		try {
			JSONObject gStk_hi_lo=new JSONObject(gStkJS);
			gStk_hi_lo.put("hi52", _YearHigh);
			gStk_hi_lo.put("lo52", _YearLow);
			gStk_hi_lo.put("vo", _Volume);
			gStk_hi_lo.put("lt", dt_str);
			gStk gsq=new gStk(gStk_hi_lo);
			return gsq;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Reached only when a JSONException occurs above. It returns the first gStk, without the
		// 52-week range, volume or trade time.
		return gStk;
	}

	/**
	 * After a successful parse, every key read here is non-null, because optString returns "" for
	 * an absent key. If js is not a JSON object, the input and exception are logged and every
	 * field stays null.
	 */
	public YgStk(String js){
		try {
			JSONObject yg=new JSONObject(js);
			_symbol=yg.optString("symbol");
			_Change=yg.optString("Change");
			_Name=yg.optString("Name");
			_StockExchange=yg.optString("StockExchange");
			_LastTradePriceOnly=yg.optString("LastTradePriceOnly");
			_Change=yg.optString("Change");
			_ChangeinPercent=yg.optString("ChangeinPercent");
			_DaysHigh=yg.optString("DaysHigh");
			_DaysLow=yg.optString("DaysLow");
			_Open=yg.optString("Open");
			_LastTradeTime=yg.optString("LastTradeTime");
			_LastTradeDate=yg.optString("LastTradeDate");
			
			_YearHigh=yg.optString("YearHigh");
			_YearLow=yg.optString("YearLow");
			_Volume=yg.optString("Volume");
			_AverageDailyVolume=yg.optString("AverageDailyVolume");
			_AfterHoursChangeRealtime=yg.optString("AfterHoursChangeRealtime");
			_AnnualizedGain=yg.optString("AnnualizedGain");
			_Ask=yg.optString("Ask");
			_AskRealtime=yg.optString("AskRealtime");
			_Bid=yg.optString("Bid");
			_BidRealtime=yg.optString("BidRealtime");
			
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(Tag, "YgStk/js="+js+"\n"+e.toString());
		}
		
	}

	/**
	 * Filled from the lower-case "symbol" key. It is separate from _Symbol near the end of the
	 * class, which nothing here assigns.
	 */
	private String _symbol;

	public String get_symbol() {
		return _symbol;
	}

	public void set_symbol(String value) {
		this._symbol = value;
	}

	/**
	 * Ask, Bid and their realtime forms are filled by the constructor but are not used by
	 * getGStkObj.
	 */
	private String _Ask;

	public String get_Ask() {
		return _Ask;
	}

	public void set_Ask(String value) {
		this._Ask = value;
	}

	private String _AverageDailyVolume;

	public String get_AverageDailyVolume() {
		return _AverageDailyVolume;
	}

	public void set_AverageDailyVolume(String value) {
		this._AverageDailyVolume = value;
	}

	private String _Bid;

	public String get_Bid() {
		return _Bid;
	}

	public void set_Bid(String value) {
		this._Bid = value;
	}

	private String _AskRealtime;

	public String get_AskRealtime() {
		return _AskRealtime;
	}

	public void set_AskRealtime(String value) {
		this._AskRealtime = value;
	}

	private String _BidRealtime;

	public String get_BidRealtime() {
		return _BidRealtime;
	}

	public void set_BidRealtime(String value) {
		this._BidRealtime = value;
	}

	/**
	 * This field and the later accessor-backed fields not read in the constructor stay null until
	 * their setter is called. The constructor does not read Change_PercentChange, Commission,
	 * ChangeRealtime, DividendShare, TradeDate, EarningsShare, the error indication, the three EPS
	 * estimates, HoldingsGainPercent and HoldingsGain.
	 */
	private String _BookValue;

	public String get_BookValue() {
		return _BookValue;
	}

	public void set_BookValue(String value) {
		this._BookValue = value;
	}

	private String _Change_PercentChange;

	public String get_Change_PercentChange() {
		return _Change_PercentChange;
	}

	public void set_Change_PercentChange(String value) {
		this._Change_PercentChange = value;
	}

	private String _Change;

	public String get_Change() {
		return _Change;
	}

	public void set_Change(String value) {
		this._Change = value;
	}

	private String _Commission;

	public String get_Commission() {
		return _Commission;
	}

	public void set_Commission(String value) {
		this._Commission = value;
	}

	private String _ChangeRealtime;

	public String get_ChangeRealtime() {
		return _ChangeRealtime;
	}

	public void set_ChangeRealtime(String value) {
		this._ChangeRealtime = value;
	}

	private String _DividendShare;

	public String get_DividendShare() {
		return _DividendShare;
	}

	public void set_DividendShare(String value) {
		this._DividendShare = value;
	}

	private String _AfterHoursChangeRealtime;

	public String get_AfterHoursChangeRealtime() {
		return _AfterHoursChangeRealtime;
	}

	public void set_AfterHoursChangeRealtime(String value) {
		this._AfterHoursChangeRealtime = value;
	}

	private String _LastTradeDate;

	public String get_LastTradeDate() {
		return _LastTradeDate;
	}

	public void set_LastTradeDate(String value) {
		this._LastTradeDate = value;
	}

	private String _TradeDate;

	public String get_TradeDate() {
		return _TradeDate;
	}

	public void set_TradeDate(String value) {
		this._TradeDate = value;
	}

	private String _EarningsShare;

	public String get_EarningsShare() {
		return _EarningsShare;
	}

	public void set_EarningsShare(String value) {
		this._EarningsShare = value;
	}

	private String _ErrorIndicationreturnedforsymbolchangedinvalid;

	public String get_ErrorIndicationreturnedforsymbolchangedinvalid() {
		return _ErrorIndicationreturnedforsymbolchangedinvalid;
	}

	public void set_ErrorIndicationreturnedforsymbolchangedinvalid(String value) {
		this._ErrorIndicationreturnedforsymbolchangedinvalid = value;
	}

	private String _EPSEstimateCurrentYear;

	public String get_EPSEstimateCurrentYear() {
		return _EPSEstimateCurrentYear;
	}

	public void set_EPSEstimateCurrentYear(String value) {
		this._EPSEstimateCurrentYear = value;
	}

	private String _EPSEstimateNextYear;

	public String get_EPSEstimateNextYear() {
		return _EPSEstimateNextYear;
	}

	public void set_EPSEstimateNextYear(String value) {
		this._EPSEstimateNextYear = value;
	}

	private String _EPSEstimateNextQuarter;

	public String get_EPSEstimateNextQuarter() {
		return _EPSEstimateNextQuarter;
	}

	public void set_EPSEstimateNextQuarter(String value) {
		this._EPSEstimateNextQuarter = value;
	}

	private String _DaysLow;

	public String get_DaysLow() {
		return _DaysLow;
	}

	public void set_DaysLow(String value) {
		this._DaysLow = value;
	}

	private String _DaysHigh;

	public String get_DaysHigh() {
		return _DaysHigh;
	}

	public void set_DaysHigh(String value) {
		this._DaysHigh = value;
	}

	private String _YearLow;

	public String get_YearLow() {
		return _YearLow;
	}

	public void set_YearLow(String value) {
		this._YearLow = value;
	}

	private String _YearHigh;

	public String get_YearHigh() {
		return _YearHigh;
	}

	public void set_YearHigh(String value) {
		this._YearHigh = value;
	}

	private String _HoldingsGainPercent;

	public String get_HoldingsGainPercent() {
		return _HoldingsGainPercent;
	}

	public void set_HoldingsGainPercent(String value) {
		this._HoldingsGainPercent = value;
	}

	/**
	 * AnnualizedGain and AfterHoursChangeRealtime are filled by the constructor but are not used
	 * by getGStkObj.
	 */
	private String _AnnualizedGain;

	public String get_AnnualizedGain() {
		return _AnnualizedGain;
	}

	public void set_AnnualizedGain(String value) {
		this._AnnualizedGain = value;
	}

	private String _HoldingsGain;

	public String get_HoldingsGain() {
		return _HoldingsGain;
	}

	public void set_HoldingsGain(String value) {
		this._HoldingsGain = value;
	}

	/**
	 * Name, StockExchange, LastTradePriceOnly, ChangeinPercent, Open, LastTradeTime and Volume
	 * have no accessors. They are filled by the constructor and read only by getGStkObj.
	 */
	private String _Name;

	private String _StockExchange;

	private String _LastTradePriceOnly;

	private String _ChangeinPercent;

	private String _Open;

	/**
	 * getGStkObj rewrites this field in place. A second call finds upper-case "AM"/"PM" and leaves
	 * it unchanged.
	 */
	private String _LastTradeTime;

	/**
	 * Apart from _Volume, the fields from here down have no accessor and no assignment in this
	 * class, so they stay null.
	 */
	private String _LastTradeRealtimeWithTime;

	private String _Volume;

	private String _HoldingsValue;

	private String _HoldingsValueRealtime;

	private String _Notes;

	private String _OrderBookRealtime;

	private String _PEGRatio;

	private String _PERatio;

	private String _PricePaid;

	private String _ExDividendDate;

	private String _PERatioRealtime;

	private String _PercentChangeFromYearLow;

	private String _LastTradeWithTime;

	private String _PriceBook;

	private String _DaysRange;

	private String _HoldingsGainPercentRealtime;

	private String _PriceEPSEstimateCurrentYear;

	private String _PercentChange;

	private String _SharesOwned;

	private String _DividendPayDate;

	private String _HoldingsGainRealtime;

	private String _ChangePercentRealtime;

	private String _FiftydayMovingAverage;

	private String _PriceSales;

	private String _DividendYield;

	private String _EBITDA;

	private String _PercebtChangeFromYearHigh;

	private String _ChangeFromFiftydayMovingAverage;

	private String _PercentChangeFromFiftydayMovingAverage;

	private String _PreviousClose;

	private String _TwoHundreddayMovingAverage;

	private String _PriceEPSEstimateNextYear;

	private String _ChangeFromYearLow;

	private String _DaysRangeRealtime;

	private String _DaysValueChange;

	private String _type;

	private String _ChangeFromYearHigh;

	private String _typeDisp;

	private String _LowLimit;

	private String _OneyrTargetPrice;

	private String _MarketCapRealtime;

	private String _exch;

	private String _MoreInfo;

	private String _exchDisp;

	private String _ChangeFromTwoHundreddayMovingAverage;

	private String _TickerTrend;

	private String _MarketCapitalization;

	private String _DaysValueChangeRealtime;

	private String _HighLimit;

	private String _ShortRatio;

	private String _PercentChangeFromTwoHundreddayMovingAverage;

	/**
	 * Differs from _symbol only by case. The constructor fills _symbol, never this field.
	 */
	private String _Symbol;

	private String _YearRange;
	
}
