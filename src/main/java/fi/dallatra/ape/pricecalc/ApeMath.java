/*
 * Static helpers that round a float to one or two decimals, either as a float through Math.round
 * on the scaled value or as a German-locale string, so 3.14159f formats as "3,14".
 */
package fi.dallatra.ape.pricecalc;

import java.util.Locale;

public class ApeMath {
	public static float round2dec(float num) {
		return (float) Math.round(num * 100.0f) / 100.0f;
	}

	public static float round1dec(float num) {
		return (float) Math.round(num * 10.0f) / 10.0f;
	}
	
	public static String round2decString(float num) {
		return String.format(Locale.GERMANY, "%.2f", num);
	}
	
	public static String round1decString(float num) {
		return String.format(Locale.GERMANY, "%.1f", num);
	}
}
