/*
 * Checks that HumanReadable groups digits in threes with commas for long, int and BigDecimal
 * values, keeping the minus sign outside the grouping.
 */
package org.weltafen.aos.util.service.extra.slib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class Job17HumanReadableTest {

	@Test
	void groupsDigitsByThreeBeforeTheSignAndThePoint() {
		assertEquals("1,234,567", HumanReadable.longToHumanReadable(1234567L));
		assertEquals("-100", HumanReadable.longToHumanReadable(-100L));
		assertEquals("-1,000", HumanReadable.integerToHumanReadable(-1000));
		assertEquals("999", HumanReadable.integerToHumanReadable(999));
		// Only the integer part is grouped, and the fraction .891 is kept unchanged.
		assertEquals("-1,234,567.891", HumanReadable.bigDecimalToHumanReadable(new BigDecimal("-1234567.891")));
		// Exponent notation comes out as plain digits: 1E+3 prints as 1,000.
		assertEquals("1,000", HumanReadable.bigDecimalToHumanReadable(new BigDecimal("1E+3")));
	}

}
