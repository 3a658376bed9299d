package org.weltafen.aos.util.service.extra.slib.coremodule;

/**
 * 
 * Defines whether a coremodule allows early loading
 * 
 *
 */
public interface CoreloadSet {

	/**
	 * Returns true when this coremodule may be loaded early.
	 */
	boolean allowEarlyLoading();
	
}
