/*
 * Exercises ArrayUtil's reflective helpers, which take arrays as plain Objects. These helpers cast
 * between wrapper and primitive arrays, pad, build ranges, join, overwrite, zero, append and
 * insert. Each group checks one normal result. It also checks that a non-array or mismatched
 * element type gives IllegalArgumentException and that a bad index or size gives
 * IndexOutOfBoundsException.
 */
package org.weltafen.aos.util.service.extra.slib.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class Job16ArrayUtilTest {

	/**
	 * Short aliases keep the many assertThrows lines readable.
	 */
	static final Class<IllegalArgumentException> IAE = IllegalArgumentException.class;
	static final Class<IndexOutOfBoundsException> IOOBE = IndexOutOfBoundsException.class;

	@Test
	void castsBetweenWrapperAndPrimitiveArrays() {
		assertArrayEquals(new int[] { 1, 2 }, ArrayUtil.castWrapperArrayToPrimitive(new Integer[] { 1, 2 }, new int[0]));
		assertThrows(IAE, () -> ArrayUtil.castWrapperArrayToPrimitive(new Integer[] { 1 }, "no array"));
		assertThrows(IAE, () -> ArrayUtil.castWrapperArrayToPrimitive(new String[] { "1" }, new int[0]));
		assertArrayEquals(new Character[] { 'a', 'b' },
				ArrayUtil.castPrimitiveArrayToWrapper(new char[] { 'a', 'b' }, new Character[0]));
		assertThrows(IAE, () -> ArrayUtil.castPrimitiveArrayToWrapper("no array", new Integer[0]));
		assertThrows(IAE, () -> ArrayUtil.castPrimitiveArrayToWrapper(new String[] { "1" }, new Integer[0]));
	}

	@Test
	void fitGrowsAtTheEndOrTheStart() {
		// With true, padding goes before the data: {1,2} grown to length 4 becomes {0,0,1,2}.
		// Without the flag, padding goes after, as the next line shows.
		assertArrayEquals(new byte[] { 0, 0, 1, 2 }, ArrayUtil.fit(new byte[] { 1, 2 }, (byte) 0, 4, true));
		assertArrayEquals(new Integer[] { 1, 9, 9 }, ArrayUtil.fit(new Integer[] { 1 }, 9, 3));
		assertThrows(IAE, () -> ArrayUtil.fit("no array", 'a', 3));
		// A plain int fill value for a byte array is refused, unlike the byte cast used above.
		assertThrows(IAE, () -> ArrayUtil.fit(new byte[] { 1 }, 0, 3));
		// Fit only grows. Length 1 is shorter than the 2 elements given.
		assertThrows(IOOBE, () -> ArrayUtil.fit(new byte[] { 1, 2 }, (byte) 0, 1));
	}

	@Test
	void rangingNumericBuildsNumberAndCharacterRanges() {
		// The end is exclusive by default: 2 to 5 yields 2, 3, 4.
		assertArrayEquals(new Long[] { 2L, 3L, 4L }, ArrayUtil.rangingNumeric(2L, 5L));
		// These flags exclude the start and include the end: 2 to 5 yields 3, 4, 5.
		assertArrayEquals(new Integer[] { 3, 4, 5 }, ArrayUtil.rangingNumeric(2, 5, false, true));
		assertThrows(IOOBE, () -> ArrayUtil.rangingNumeric(5, 2));
		// 0 up to Integer.MAX_VALUE + 1 would need more elements than a Java array can hold.
		assertThrows(IOOBE, () -> ArrayUtil.rangingNumeric(0L, Integer.MAX_VALUE + 1L));
		assertArrayEquals(new Character[] { 'a', 'b', 'c' }, ArrayUtil.rangingNumeric('a', 'd'));
		assertArrayEquals(new Character[] { 'b', 'c', 'd' }, ArrayUtil.rangingNumeric('a', 'd', false, true));
		assertThrows(IOOBE, () -> ArrayUtil.rangingNumeric('d', 'a'));
	}

	@Test
	void buildArrayJoinsValuesAndArraysOfTheBaseType() {
		assertArrayEquals(new Character[] { '0', '1', '2', 'x' },
				ArrayUtil.buildArray('0', new Character[] { '1', '2' }, 'x'));
		assertThrows(IAE, () -> ArrayUtil.buildArray('0', "x"));
		// A primitive int[] does not count as an array of the base type of a boxed 0.
		assertThrows(IAE, () -> ArrayUtil.buildArray(0, new int[] { 1 }));
	}

	@Test
	void overwriteAndScrubDataReplaceARange() {
		assertArrayEquals(new int[] { 1, 9, 9, 4, 5 },
				ArrayUtil.overwrite(new int[] { 1, 2, 3, 4, 5 }, 1, new int[] { 9, 9 }));
		assertThrows(IAE, () -> ArrayUtil.overwrite("no array", 0, "x"));
		assertThrows(IAE, () -> ArrayUtil.overwrite(new int[] { 1 }, 0, new long[] { 1 }));
		// The source may not run past the end of the target.
		assertThrows(IOOBE, () -> ArrayUtil.overwrite(new int[] { 1 }, 0, new int[] { 1, 2 }));
		// The start must lie inside the array, even when the source is empty.
		assertThrows(IOOBE, () -> ArrayUtil.overwrite(new int[] { 1 }, 2, new int[0]));
		// Zeroes the half-open range from 1 to 3, so only indices 1 and 2 change.
		assertArrayEquals(new int[] { 1, 0, 0, 4 }, ArrayUtil.scrubData(new int[] { 1, 2, 3, 4 }, 1, 3));
		assertThrows(IAE, () -> ArrayUtil.scrubData("no array", 0, 1));
		// Only primitive arrays are scrubbed, and an Integer[] is refused.
		assertThrows(IAE, () -> ArrayUtil.scrubData(new Integer[] { 1 }, 0, 1));
		assertThrows(IOOBE, () -> ArrayUtil.scrubData(new int[] { 1, 2 }, 2, 1));
		// An empty range starting at the array length is still out of bounds.
		assertThrows(IOOBE, () -> ArrayUtil.scrubData(new int[] { 1, 2 }, 2, 2));
		assertThrows(IOOBE, () -> ArrayUtil.scrubData(new int[] { 1, 2 }, 0, 3));
	}

	@Test
	void appendAndInsertGrowTheArray() {
		assertArrayEquals(new int[] { 1, 2, 3 }, ArrayUtil.append(new int[] { 1, 2 }, new int[] { 3 }));
		assertThrows(IAE, () -> ArrayUtil.append("no array", "x"));
		assertThrows(IAE, () -> ArrayUtil.append(new int[] { 1 }, new Integer[] { 2 }));
		assertArrayEquals(new int[] { 1, 9, 2, 3 }, ArrayUtil.insert(new int[] { 1, 2, 3 }, 1, new int[] { 9 }));
		// Inserting past the end pads the gap with zeros: at index 4, {1,2} becomes {1,2,0,0,7}.
		assertArrayEquals(new int[] { 1, 2, 0, 0, 7 }, ArrayUtil.insert(new int[] { 1, 2 }, 4, new int[] { 7 }));
		assertThrows(IAE, () -> ArrayUtil.insert("no array", 0, "x"));
		assertThrows(IAE, () -> ArrayUtil.insert(new int[] { 1 }, 0, new long[] { 2 }));
		// For an Integer[], inserting past the end is refused instead of padded.
		assertThrows(IOOBE, () -> ArrayUtil.insert(new Integer[] { 1 }, 3, new Integer[] { 2 }));
	}

}
