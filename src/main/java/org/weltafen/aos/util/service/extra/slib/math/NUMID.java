package org.weltafen.aos.util.service.extra.slib.math;

import java.math.BigInteger;

/**
 * Numeric ids of packets and modules: a leading 1, then two decimal digits a character ('-' = 02,
 * '0'..'9' = 03..12, 'a'..'z' = 13..38). For example "ping" is 128212619.
 */
public class NUMID {

	static final String CHARACTERS = "-0123456789abcdefghijklmnopqrstuvwxyz";

	/**
	 * Encodes an id.
	 * 
	 * @param id Id made of '-', digits and lower case letters.
	 * @return The id's number.
	 * @throws IllegalArgumentException If the id holds another character.
	 */
	public static BigInteger encode(String id) {
		StringBuilder number = new StringBuilder("1");
		for (char c : id.toCharArray()) {
			int code = CHARACTERS.indexOf(c);
			if (code == -1)
				throw new IllegalArgumentException("Invalid character in id '" + id + "': '" + c + "'");
			number.append(String.format("%02d", code + 2));
		}
		return new BigInteger(number.toString());
	}

	/**
	 * Decodes an id number.
	 * 
	 * @param id The id's number.
	 * @return The id.
	 * @throws IllegalArgumentException If the number is no encoded id.
	 */
	public static String decode(BigInteger id) {
		String number = id.toString();
		if (!number.startsWith("1") || number.length() % 2 == 0)
			throw new IllegalArgumentException("Invalid id number: " + number);
		StringBuilder text = new StringBuilder();
		for (int i = 1; i < number.length(); i += 2) {
			int code = Integer.parseInt(number.substring(i, i + 2)) - 2;
			if (code < 0 || code >= CHARACTERS.length())
				throw new IllegalArgumentException("Invalid id number: " + number);
			text.append(CHARACTERS.charAt(code));
		}
		return text.toString();
	}

}
