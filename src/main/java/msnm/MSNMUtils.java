/*
 * Number-to-text helpers that give compact suffixed amounts or grouped two-decimal strings.
 */
package msnm;

import java.text.DecimalFormat;
import java.util.Locale;

public class MSNMUtils {

    public static String LargeValueFormater(double value) {
        if (value < 1000) {
            return String.format(Locale.US, "%.2f", value);
        } else {
            // exp counts powers of a thousand, e.g. 1,500,000 gives exp 2, suffix M and the text
            // 1.5M.
            int exp = (int) (Math.log(value) / Math.log(1000));
            String cat = ""+"KMBTPE".charAt(exp - 1);
            return String.format(Locale.US, "%.1f%s",
                    value / Math.pow(1000, exp),
                    cat);
        }
    }

    public static String dbl2Str(double dbl) {
        String str = "";
        // Zero yields an empty string, and 1234.5 gives 1,234.50.
        if (dbl != 0.0f) {
            DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
            str = decimalFormat.format(dbl);
        }
        return str;
    }
}
