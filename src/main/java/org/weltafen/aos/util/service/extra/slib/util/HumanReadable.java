package org.weltafen.aos.util.service.extra.slib.util;

import java.math.BigDecimal;

public class HumanReadable {

	/**
	 * Returns an human-readable version of a long number, for example: 10,000,000
	 * 
	 * @param l Long to read.
	 * @return String.
	 */
	public static String longToHumanReadable(Long l) {
		return readable(l.toString().toCharArray());
	}
	
	/**
	 * Returns an human-readable version of a integer number, for example: 10,000,000
	 * 
	 * @param l Integer to read.
	 * @return String.
	 */
	public static String integerToHumanReadable(Integer l) {
		return readable(l.toString().toCharArray());
	}

	// Inserts a comma before every group of three digits, counted from the right
	static String readable(char[] str) {
		// Digits after the decimal point are kept as they are
		int end = str.length;
		for (int i = 0; i < str.length; i++) {
			if (str[i] == '.') {
				end = i;
				break;
			}
		}
		String humanreadable = new String(str, end, str.length - end);
		int n = 0;
		for (int i = end - 1; i >= 0; i--) {
			Character c = str[i];

			// The isDigit test keeps a comma out after a leading minus sign, so -100 stays -100
			// while 1234567 becomes 1,234,567.
			if (n == 3 && Character.isDigit(c)) {
				humanreadable = c + "," + humanreadable;
				// This resets n to 0 and the n++ below raises it to 1, so the digit just written
				// counts as the first of the next group.
				n = 0;
			} else {
				humanreadable = c + humanreadable;
			}
			n++;
		}

		return humanreadable;
	}

	/**
	 * Returns an human-readable version of a big decimal number, for example: 10,000,000
	 * 
	 * @param d BigDecimal to read.
	 * @return String.
	 */

	public static String bigDecimalToHumanReadable(BigDecimal d) {
		// toPlainString avoids exponent notation, so only digits, a sign and a point reach
		// readable.
		return readable(d.toPlainString().toCharArray());
	}
}
