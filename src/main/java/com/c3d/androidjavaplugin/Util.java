/*
 * Rounds a double to at most 13 significant digits by formatting it in scientific notation and
 * parsing it back; Locale.ROOT keeps the '.' separator parseDouble expects, for example
 * 1712345678.123456789 becomes 1712345678.123.
 */
package com.c3d.androidjavaplugin;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Util {
    protected static double formatTimestamp(double timestamp) {
        DecimalFormat formatter = new DecimalFormat("0.############E0");
        formatter.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ROOT));
        String formattedString = formatter.format(timestamp);
        return Double.parseDouble(formattedString);
    }
}
