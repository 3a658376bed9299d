package org.weltafen.aos.util.service.extra.slib.util;

import java.util.Map;

/**
 * Maps the primitive classes to their wrapper classes and back.
 */
public class PrimitiveClassUtil {

	/**
	 * Primitive class to wrapper class.
	 */
	public static final Map<Class<?>, Class<?>> PRIMITIVES = Map.of(boolean.class, Boolean.class, byte.class,
			Byte.class, char.class, Character.class, short.class, Short.class, int.class, Integer.class, long.class,
			Long.class, float.class, Float.class, double.class, Double.class);

	/**
	 * Wrapper class to primitive class.
	 */
	public static final Map<Class<?>, Class<?>> REVERSEPRIMITIVES = Map.of(Boolean.class, boolean.class, Byte.class,
			byte.class, Character.class, char.class, Short.class, short.class, Integer.class, int.class, Long.class,
			long.class, Float.class, float.class, Double.class, double.class);

	/**
	 * Gets the primitive class of a wrapper class.
	 * 
	 * @param wrapper Wrapper class.
	 * @return Primitive class.
	 * @throws IllegalArgumentException If the class is no wrapper class.
	 */
	public static Class<?> getPrimitiveClass(Class<?> wrapper) {
		if (!REVERSEPRIMITIVES.containsKey(wrapper))
			throw new IllegalArgumentException("Not a wrapper class: " + wrapper.getTypeName());
		return REVERSEPRIMITIVES.get(wrapper);
	}

	/**
	 * Gets the wrapper class of a primitive class.
	 * 
	 * @param primitive Primitive class.
	 * @return Wrapper class.
	 * @throws IllegalArgumentException If the class is no primitive class.
	 */
	public static Class<?> getWrapperClass(Class<?> primitive) {
		if (!PRIMITIVES.containsKey(primitive))
			throw new IllegalArgumentException("Not a primitive class: " + primitive.getTypeName());
		return PRIMITIVES.get(primitive);
	}

	/**
	 * Gets the wrapper object of a primitive value (a boxed value is its own wrapper).
	 * 
	 * @param value Primitive value.
	 * @return Wrapper object.
	 * @throws IllegalArgumentException If the value is no primitive value.
	 */
	public static Object getWrapper(Object value) {
		getPrimitiveClass(value.getClass());
		return value;
	}

	/**
	 * Gets the primitive value of a wrapper object, boxed again for reflective use such as
	 * Array.set.
	 * 
	 * @param wrapper Wrapper object.
	 * @return Primitive value.
	 * @throws IllegalArgumentException If the object is no wrapper object.
	 */
	public static Object getPrimitive(Object wrapper) {
		getPrimitiveClass(wrapper.getClass());
		return wrapper;
	}

}
