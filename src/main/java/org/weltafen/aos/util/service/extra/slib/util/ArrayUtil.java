package org.weltafen.aos.util.service.extra.slib.util;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

public class ArrayUtil {

	// Array utilities

	/**
	 * Cast a wrapper array into a primitive array.
	 * 
	 * @param <T>    Array class.
	 * @param <O>    Array output class.
	 * @param input  Wrapper array object.
	 * @param output Output array object, only checked to be an array.
	 * @return casted array.
	 */
	public static <T, O> O castWrapperArrayToPrimitive(T[] input, O output) {
		if (!output.getClass().isArray())
			throw new IllegalArgumentException("Invalid output type! Need an array.");

		Class<?> inputCType = input.getClass().getComponentType();
		// Only component types known to REVERSEPRIMITIVES are accepted; the output argument is
		// only checked to be an array.
		if (PrimitiveClassUtil.REVERSEPRIMITIVES.get(inputCType) == null)
			throw new IllegalArgumentException("Invalid input type!");
		Class<?> outputCType = PrimitiveClassUtil.REVERSEPRIMITIVES.get(inputCType);

		// Array.set unboxes each element, so a null element makes it throw
		// IllegalArgumentException.
		O array = (O) Array.newInstance(outputCType, input.length);
		for (int i = 0; i < input.length; i++) {
			Array.set(array, i, input[i]);
		}

		// This cast is only a runtime check, because the array already has this type.
		return (O) outputCType.arrayType().cast(array);
	}

	/**
	 * Cast a primitive array into a wrapper array.
	 * 
	 * @param <T>   Array class.
	 * @param <O>   Array output class.
	 * @param input Primitive array object.
	 * @param output Wrapper array object, not used.
	 * @return casted array.
	 */
	public static <T, O> O[] castPrimitiveArrayToWrapper(T input, O[] output) {
		if (!input.getClass().isArray())
			throw new IllegalArgumentException("Invalid input type! Need an array!");

		Class<?> inputCType = input.getClass().getComponentType();
		if (PrimitiveClassUtil.PRIMITIVES.get(inputCType) == null)
			throw new IllegalArgumentException("Invalid input type!");
		Class<?> outputCType = PrimitiveClassUtil.PRIMITIVES.get(inputCType);

		// Array.get already returns boxed values for primitive arrays.
		O[] array = (O[]) Array.newInstance(outputCType, Array.getLength(input));
		for (int i = 0; i < Array.getLength(input); i++) {
			array[i] = (O) PrimitiveClassUtil.getWrapper(Array.get(input, i));
		}
		return array;
	}

	/**
	 * Refits an array to a different size.
	 * 
	 * @param <T>         Array class.
	 * @param <O>         Filler class (must be either of the same array type or the
	 *                    primitive equivalent).
	 * @param original    Original array to fit.
	 * @param filler      Filler object, must be of the same class as the array.
	 * @param newLength   New array length.
	 * @return New array.
	 */
	public static <T, O> T fit(T original, O filler, int newLength) {
		return fit(original, filler, newLength, false);
	}

	/**
	 * Refits an array to a different size.
	 * 
	 * @param <T>         Array class.
	 * @param <O>         Filler class (must be either of the same array type or the
	 *                    primitive equivalent).
	 * @param original    Original array to fit.
	 * @param filler      Filler object, must be of the same class as the array.
	 * @param newLength   New array length.
	 * @param addToStart  When true, filler will be added to the start of the
	 *                    array.
	 * @return New array.
	 */
	public static <T, O> T fit(T original, O filler, int newLength, boolean addToStart) {
		if (!original.getClass().isArray())
			throw new IllegalArgumentException("Invalid original type! Need an array!");

		boolean prim = false;
		Class<?> fillerClass = filler.getClass();
		// For a primitive array, the boxed filler's class is mapped to its primitive class. If
		// that mapping throws, fillerClass stays the wrapper class and the name check below
		// rejects it.
		if (original.getClass().getComponentType().isPrimitive() && !filler.getClass().isPrimitive()) {
			try {
				prim = true;
				fillerClass = PrimitiveClassUtil.getPrimitiveClass(filler.getClass());
			} catch (Exception e) {
			}
		} else if (!original.getClass().getComponentType().isPrimitive() && filler.getClass().isPrimitive()) {
			try {
				filler = (O) PrimitiveClassUtil.getWrapper(original);
				fillerClass = PrimitiveClassUtil.getWrapperClass(filler.getClass());
			} catch (Exception e) {
			}
		}

		// Classes are compared by type name, so the filler must match the component type exactly.
		if (!original.getClass().getComponentType().getTypeName().equals(fillerClass.getTypeName()))
			throw new IllegalArgumentException("The filler object is not of the same class as the array!");

		// For primitive arrays this cast only checks the array type; no element is converted.
		T originalArray = (T) (!prim ? original : fillerClass.arrayType().cast(original));
		int oldLength = Array.getLength(originalArray);
		// Shrinking is refused; an equal length returns a copy with no filler.
		if (newLength < oldLength)
			throw new IndexOutOfBoundsException("Invalid new length! The length is below the original array's size!");

		O array = (O) Array.newInstance(fillerClass, newLength);
		if (!addToStart) {
			for (int i = 0; i < oldLength; i++)
				Array.set(array, i, Array.get(originalArray, i));
			for (int i = oldLength; i < newLength; i++)
				Array.set(array, i, !prim ? filler : PrimitiveClassUtil.getPrimitive(filler));
		} else {
			// Example: old length 3, new length 5 with addToStart puts filler at indexes 0-1 and
			// the original at 2-4.
			int fillerCount = newLength - oldLength;
			int originalIndex = 0;
			for (int i = 0; i < fillerCount; i++)
				Array.set(array, i, !prim ? filler : PrimitiveClassUtil.getPrimitive(filler));
			for (int i = fillerCount; i < newLength; i++)
				Array.set(array, i, Array.get(originalArray, originalIndex++));
		}

		return (T) array;
	}

	// Number list utilities

	/**
	 * Creates a new number array from a range of numbers.
	 * 
	 * @param <T>   Start/End class, has to extend Number.
	 * @param start Start value.
	 * @param end   End value.
	 * @return New array.
	 */
	public static <T extends Number> T[] rangingNumeric(T start, T end) {
		return rangingNumeric(start, end, true, false);
	}

	/**
	 * Creates a new number array from a range of numbers.
	 * 
	 * @param <T>          Start/End class, has to extend Number.
	 * @param start        Start value.
	 * @param end          End value.
	 * @param includeStart Whether start is included or not.
	 * @param includeEnd   Whether end is included or not.
	 * @return New array.
	 */
	public static <T extends Number> T[] rangingNumeric(T start, T end, boolean includeStart, boolean includeEnd) {
		if (start.longValue() > end.longValue())
			throw new IndexOutOfBoundsException("Start index cannot be less than the end index!");

		int offsetstart = 1;
		int offsetend = 0;
		if (includeEnd)
			offsetend += 1;
		if (includeStart)
			offsetstart -= 1;

		// The span is computed in long so that a wide Long range is rejected before the int length
		// is formed.
		if (end.longValue() - start.longValue() > Integer.MAX_VALUE)
			throw new IndexOutOfBoundsException("Ranging too high for arrays!");

		// Length is end - start - (offsetstart - offsetend). Example: 2 to 5 with the defaults
		// gives 3 values; excluding both gives one fewer. intValue drops any fractional part.
		int num = start.intValue() + offsetstart;
		T[] array = (T[]) Array.newInstance(start.getClass(),
				end.intValue() - start.intValue() - (offsetstart - offsetend));

		String primitiveName = PrimitiveClassUtil.getPrimitiveClass(start.getClass()).getTypeName();
		// Any reflection exception is swallowed, and the array is returned with its unfilled slots
		// null.
		try {
			// The primitive name picks the matching Number accessor, so "long" gives longValue.
			// Each int counter value is boxed and converted to the element type, so start 2L and
			// end 5L yield Long[]{2, 3, 4}.
			Method m = Number.class.getMethod(primitiveName + "Value");
			for (int i = 0; i < array.length; i++) {
				array[i] = (T) m.invoke(num + i);
			}
		} catch (Exception e) {
		}
		return array;
	}

	/**
	 * Creates a new character array from a range of characters.
	 * 
	 * @param start Start value.
	 * @param end   End value.
	 * @return New array.
	 */
	public static Character[] rangingNumeric(Character start, Character end) {
		return rangingNumeric(start, end, true, false);
	}

	/**
	 * Creates a new character array from a range of characters.
	 * 
	 * @param start        Start value.
	 * @param end          End value.
	 * @param includeStart Whether start is included or not.
	 * @param includeEnd   Whether end is included or not.
	 * @return New array.
	 */
	public static Character[] rangingNumeric(Character start, Character end, boolean includeStart, boolean includeEnd) {
		if (start > end)
			throw new IndexOutOfBoundsException("Start index cannot be less than the end index!");

		int offsetstart = 1;
		int offsetend = 0;
		if (includeEnd)
			offsetend += 1;
		if (includeStart)
			offsetstart -= 1;

		if ((end - start) > Integer.MAX_VALUE)
			throw new IllegalArgumentException("Ranging too high for arrays!");

		// Example: 'a' to 'd' with the defaults gives a, b, c.
		Character[] array = new Character[end.charValue() - start.charValue() - (offsetstart - offsetend)];
		for (int i = 0; i < array.length; i++) {
			array[i] = (Character) PrimitiveClassUtil.getWrapper((char) (start.charValue() + i + offsetstart));
		}
		return array;
	}

	// Build array (arrays of same type)

	/**
	 * Builds a new array with data from all the arrays and primitives given.
	 * 
	 * @param <T>    Base type class.
	 * @param base   Base type.
	 * @param values Values.
	 * @return New array object.
	 */
	public static <T> T[] buildArray(T base, Object... values) {
		// Starts at 1 to reserve index 0 for base.
		int length = 1;
		for (Object o : values) {
			// The first pass validates every value and sums the length before anything is
			// allocated, so an invalid value throws with nothing copied. Arrays such as int[] fail
			// here, since a wrapper class is never assignable from a primitive type.
			if (o.getClass().isArray() && base.getClass().isAssignableFrom(o.getClass().getComponentType())) {
				T[] array = (T[]) o;
				length += array.length;
			} else if (base.getClass().isAssignableFrom(o.getClass())) {
				length++;
			} else {
				throw new IllegalArgumentException("Invalid value detected, the value differs from base type.");
			}
		}
		T[] newArray = (T[]) Array.newInstance(base.getClass(), length);
		newArray[0] = base;
		int i = 1;
		// The second pass repeats the same tests, so elements keep the argument order.
		for (Object o : values) {
			if (o.getClass().isArray() && base.getClass().isAssignableFrom(o.getClass().getComponentType())) {
				T[] array = (T[]) o;
				for (T o2 : array) {
					newArray[i] = o2;
					i++;
				}
			} else if (base.getClass().isAssignableFrom(o.getClass())) {
				newArray[i] = (T) o;
				i++;
			}

		}
		return newArray;
	}

	// Overwrite

	/**
	 * Overwrites an existing array with new data from another array.
	 * 
	 * @param <T>      Base array class.
	 * @param original Original array to overwrite in.
	 * @param start    Start position of edit.
	 * @param content  New data array.
	 * @return New array object.
	 */
	public static <T> T overwrite(T original, int start, T content)
	{
		if (!original.getClass().isArray())
			throw new IllegalArgumentException("Invalid original type! Need an array!");

		if ((original.getClass().getComponentType() == null && content.getClass().getComponentType() != null)
				|| (original.getClass().getComponentType() != null && !original.getClass().getComponentType()
						.getTypeName().equals(content.getClass().getComponentType().getTypeName())))
			throw new IllegalArgumentException("The content is not of the same class as the array!");

		if (Array.getLength(content) > Array.getLength(original) || start > Array.getLength(original))
			throw new IndexOutOfBoundsException("Cannot write outside of the array!");

		int contentIndex = 0;
		// A new array is returned, and original and content stay unchanged.
		T array = (T) Array.newInstance(original.getClass().getComponentType(), Array.getLength(original));
		int olength = Array.getLength(original);
		int clength = Array.getLength(content);
		// Content fills indexes start to start + content length - 1, which must lie inside the
		// original. Example: [1,2,3,4,5] with start 1 and content [9,9] gives [1,9,9,4,5].
		int contentEnd = start + clength;
		for (int i = 0; i < start; i++) {
			Array.set(array, i, Array.get(original, i));
		}
		for (int i = start; i < contentEnd; i++) {
			Array.set(array, i, Array.get(content, contentIndex++));
		}
		for (int i = contentEnd; i < olength; i++) {
			Array.set(array, i, Array.get(original, i));
		}

		return array;
	}

	// Scrub data

	/**
	 * Scrubs an existing array with 0s.
	 * 
	 * @param <T>      Base array class.
	 * @param original Original array to overwrite in.
	 * @param start    Start position of scrub.
	 * @param end      End position of scrub.
	 * @return New array object.
	 */
	public static <T> T scrubData(T original, int start, int end) {
		if (!original.getClass().isArray())
			throw new IllegalArgumentException("Invalid original type! Need an array!");

		if (!original.getClass().getComponentType().isPrimitive())
			throw new IllegalArgumentException("Cannot use non-primitive arrays!");

		// The range is half-open: end is exclusive and may equal the length.
		if (start > end)
			throw new IndexOutOfBoundsException("Start index cannot be less than the end index!");

		if (start >= Array.getLength(original))
			throw new IndexOutOfBoundsException("Start index cannot be greater or equal to the original length!");

		if (end > Array.getLength(original))
			throw new IndexOutOfBoundsException("End index cannot be greater than the original length!");

		// A new primitive array is zero-filled (false for boolean), so this zeroes indexes start
		// to end - 1. start == end returns an unchanged copy.
		return overwrite(original, start, (T) Array.newInstance(original.getClass().getComponentType(), end - start));
	}

	// Append data
	/**
	 * Appends new data to an existing array.
	 * 
	 * @param <T>      Base array class.
	 * @param original Original array to append to.
	 * @param content  Content array to append.
	 * @return New array object.
	 */
	public static <T> T append(T original, T content) {
		if (!original.getClass().isArray())
			throw new IllegalArgumentException("Invalid original type! Need an array!");

		// Type names must match exactly, so int[] and Integer[] cannot be mixed.
		if (!original.getClass().getComponentType().getTypeName()
				.equals(content.getClass().getComponentType().getTypeName()))
			throw new IllegalArgumentException("The content is not of the same class as the array!");

		// Example: [1,2] appended with [3] gives [1,2,3].
		int newLength = Array.getLength(original) + Array.getLength(content);
		int contentIndex = 0;
		T array = (T) Array.newInstance(original.getClass().getComponentType(), newLength);
		int length = Array.getLength(original);
		for (int i = 0; i < length; i++) {
			Array.set(array, i, Array.get(original, i));
		}
		for (int i = Array.getLength(original); i < newLength; i++) {
			Array.set(array, i, Array.get(content, contentIndex++));
		}
		return array;
	}

	// Insert data

	/**
	 * Inserts data into an array.
	 * 
	 * @param <T>      Base array type.
	 * @param original Original data.
	 * @param start    Start index.
	 * @param content  Content to place within the array.
	 * @return New array object.
	 */
	public static <T> T insert(T original, int start, T content) {
		if (!original.getClass().isArray())
			throw new IllegalArgumentException("Invalid original type! Need an array!");

		if (!original.getClass().getComponentType().getTypeName()
				.equals(content.getClass().getComponentType().getTypeName()))
			throw new IllegalArgumentException("The content is not of the same class as the array!");

		int newLength = Array.getLength(original);
		// A start past the end pads a primitive array with zeros up to start, while an object
		// array throws. Example: [1,2] with start 4 and content [7] gives [1,2,0,0,7].
		if (start > Array.getLength(original)) {
			if (!original.getClass().getComponentType().isPrimitive())
				throw new IndexOutOfBoundsException(
						"Cannot resize array to reach start index, array is not primitive!");
			original = append(original, (T) Array.newInstance(original.getClass().getComponentType(),
					start - Array.getLength(original)));
			newLength = Array.getLength(original);
		}
		newLength += Array.getLength(content);
		int clength = Array.getLength(content);
		// Elements from start onward shift right by the content length, so [1,2,3] with [9] at 1
		// gives [1,9,2,3].
		int contentEnd = start + clength;
		int contentIndex = 0;
		int originalIndex = 0;
		T array = (T) Array.newInstance(original.getClass().getComponentType(), newLength);

		for (int i = 0; i < start; i++) {
			Array.set(array, i, Array.get(original, originalIndex++));
		}
		for (int i = start; i < contentEnd; i++) {
			Array.set(array, i, Array.get(content, contentIndex++));
		}
		for (int i = contentEnd; i < newLength; i++) {
			Array.set(array, i, Array.get(original, originalIndex++));
		}

		return array;
	}
}
