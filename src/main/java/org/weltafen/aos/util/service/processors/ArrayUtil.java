/*
 * Pads an array out to a longer length with copies of a filler value, placed either after the
 * existing elements or before them. It uses reflection, so both primitive and object arrays work.
 * When the array holds primitives, the filler's class is mapped to its primitive class through
 * PrimitiveClassUtil. The component type is then checked against the filler class, and the
 * elements are copied into a new array one by one.
 */
package org.weltafen.aos.util.service.processors;

import java.lang.reflect.Array;

import org.weltafen.aos.util.service.extra.slib.util.PrimitiveClassUtil;

class ArrayUtil {

	@SuppressWarnings("unchecked")
	public static <T, O> T fit(T original, O filler, int newLength, boolean addToStart) {
		// Switch to primitive
		boolean prim = false;
		Class<?> fillerClass = filler.getClass();
		// prim is set before the lookup, so it stays true even if the lookup throws and
		// fillerClass keeps the filler's own class.
		if (original.getClass().componentType().isPrimitive() && !filler.getClass().isPrimitive()) {
			try {
				prim = true;
				fillerClass = PrimitiveClassUtil.getPrimitiveClass(filler.getClass());
			} catch (Exception e) {
			}
		}
		// Switch to object
		else if (!original.getClass().componentType().isPrimitive() && filler.getClass().isPrimitive()) {
			try {
				filler = (O) PrimitiveClassUtil.getWrapper(original);
				fillerClass = PrimitiveClassUtil.getWrapperClass(filler.getClass());
			} catch (Exception e) {
			}
		}

		// Verify types
		if (!original.getClass().isArray()) {
			throw new IllegalArgumentException("Invalid original type! Need an array!");
		}
		// Classes are compared by canonical name, so a byte[] with a Byte filler passes once the
		// filler maps to byte.
		if (!original.getClass().componentType().getCanonicalName().equals(fillerClass.getCanonicalName())) {
			throw new IllegalArgumentException("The filler object is not of the same class as the array!");
		}

		// Generate result
		T originalArray = !prim ? original : (T) fillerClass.arrayType().cast(original);
		int oldLength = Array.getLength(originalArray);
		// An equal length is allowed and gives a plain copy with no filler.
		if (newLength < oldLength) {
			throw new IndexOutOfBoundsException("Invalid new length! The length is below the original array's size!");
		}
		O result = (O) Array.newInstance(fillerClass, newLength);

		// Fill
		if (!addToStart) {
			for (int i = 0; i < oldLength; i++) {
				Array.set(result, i, Array.get(originalArray, i));
			}
			for (int i = oldLength; i < newLength; i++) {
				Array.set(result, i, !prim ? filler : PrimitiveClassUtil.getPrimitive(filler));
			}
		} else {
			// For example, a 3-element array fitted to 16 gets filler at indexes 0 to 12 and the
			// original elements at 13 to 15.
			int fillerCount = newLength - oldLength;

			int sourceIndex = 0;
			for (int i = 0; i < fillerCount; i++) {
				Array.set(result, i, !prim ? filler : PrimitiveClassUtil.getPrimitive(filler));
			}
			for (int i = fillerCount; i < newLength; i++) {
				Array.set(result, i, Array.get(originalArray, sourceIndex++));
			}
		}

		// Return
		return (T) result;
	}

}
