/*
 * Caches chart bitmaps as PNG files in the app's cache directory and reads them back. File names
 * come from exchange and ticker, lowercased, with "%3A" and ":" turned into "_": both "NSE%3AINFY"
 * and exchange "NSE" with ticker "INFY" give "nse_infy". A "_s" suffix marks the small chart. The
 * save methods write the full chart plus a small one, either cropped from it or supplied by the
 * caller. The get methods decode these files and return null when a file is absent or cannot be
 * decoded.
 */
package net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class ChartTaskUtils {
	private static final String TAG = "wsm/ChartTaskUtils";

	/**
	 * Produces the same name that the small-chart writers use for this pair, e.g. "nse_infy_s".
	 */
	public static Bitmap getSmallChartFromCache(Context context,String tickerString,String exchange) {
		String fileName = (exchange+"_"+tickerString+"_s").toLowerCase(Locale.US);
		return getChartFromCache(context, fileName);
	}

	public static Bitmap getChartFromCache(Context context,String tickerString,String exchange) {
		String fileName = (exchange+"_"+tickerString).toLowerCase(Locale.US);
		return getChartFromCache(context, fileName);
	}


	public static Bitmap getChartFromCache(Context context,String name) 
	{	

		// The writers normalize names the same way, so callers may pass either the "%3A" form or
		// the plain ":" form.
		name = name.replaceAll("%3A", "_").replaceAll(":","_").toLowerCase(Locale.US);
		Bitmap bt=null;
		File dir = context.getCacheDir();

		File f = new File(dir, name);
		if (f.exists()) {
			try {
				// decodeFile returns null for a file it cannot decode, and an OutOfMemoryError is
				// logged rather than rethrown, so callers must handle a null result.
				bt = BitmapFactory.decodeFile(f.getAbsolutePath());
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				Log.e(TAG,"getChartFromCache"+"\n"+name+":"+e.toString());
			}
		}

		return bt;
	}

	public static void saveChartToCache(Context context,String tickerString,String exchange,Bitmap bt) 
	{
		// A null bitmap writes nothing; otherwise the full file and the cropped "_s" file are both
		// written under the same base name.
		if (bt==null) return;

		String name = (exchange+"_"+tickerString).toLowerCase(Locale.US);

		saveChartToCache(context, name, bt);
		saveSmallChartToCache(context, name, bt);

		return;
	}

	public static void saveSmallChartToCache(Context context,String name,Bitmap bigBitmap) 
	{
		if (bigBitmap==null) return;

		name = name.replaceAll("%3A", "_").replaceAll(":","_");
		name = (name+"_s").toLowerCase(Locale.US);
		Bitmap bt=null;
		File dir = context.getCacheDir();
		File f = new File(dir, name);

		// For a 1000x600 chart the crop is 850x510, starting at the origin; the int casts drop
		// fractional pixels.
		try {
			// small chart is the top-left 85% of the full chart
			bt=android.graphics.Bitmap.createBitmap(bigBitmap,0,0,(int)(bigBitmap.getWidth()*0.85),(int)(bigBitmap.getHeight()*0.85),null,false);

			try (FileOutputStream out = new FileOutputStream(f)) {
				bt.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
			}
		} catch (IOException | OutOfMemoryError e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}

	}

	public static void saveChartToCache(Context context,String name,Bitmap bt) 
	{
		if (bt==null) return;

		// Concatenating with "" turns a null name into the text "null" instead of throwing.
		name = (""+name).replaceAll("%3A", "_").replaceAll(":","_");
		name = name.toLowerCase(Locale.US);
		File dir = context.getCacheDir();
		File f = new File(dir, name);

		try {
			try (FileOutputStream out = new FileOutputStream(f)) {
				bt.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
			}
		} catch (IOException | OutOfMemoryError e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Writes caller-supplied full and small bitmaps using the same naming as the other savers; a
	 * null bitmap is skipped.
	 */
	public static void saveBothChartToCache(Context context,String name,Bitmap bigBitmap,Bitmap smallBitmap) 
	{
		name = name.replaceAll("%3A", "_").replaceAll(":","_");
		File dir = context.getCacheDir();

		if (bigBitmap!=null) {
			name = (""+name).toLowerCase(Locale.US);
			File f = new File(dir, name);
			try {
				try (FileOutputStream out = new FileOutputStream(f)) {
					bigBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();
				}
			} catch (IOException | OutOfMemoryError e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
			};
		}	

		if (smallBitmap!=null) {
			name = name.replaceAll("%3A", "_").replaceAll(":","_");
			name = (name+"_s").toLowerCase(Locale.US);
			File f = new File(dir, name);
			try {
				try (FileOutputStream out = new FileOutputStream(f)) {
					smallBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();
				}
			} catch (IOException | OutOfMemoryError e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
			};
		}	


	}

	/**
	 * Returns the full chart's path only when the file exists; unlike the other lookups, this name
	 * is not stripped of "%3A" or ":".
	 */
	public static String getAbsCachePath(Context context,String tickerString,String exchange)
	{
		String name = (exchange+"_"+tickerString).toLowerCase(Locale.US);
		File dir=null;
		try {
			dir = context.getCacheDir();
			File f = new File(dir, name);
			if (!f.exists()) return null;
			return f.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

}
