package org.weltafen.aos.util.service.extra.slib.coremodule;

import org.weltafen.aos.util.service.UtilService;

/**
 * 
 * Interface for coremodule detection
 * 
 *
 */
public interface SlibCoremodule {
	
	/**
	 * Checks if the coremodule should load early
	 * 
	 * @return True if it should load early, false otherwise
	 */
	public boolean loadEarly();

	/**
	 * Initializes the coremodule
	 */
	public void initCoremodule();
	
	/**
	 * Called with the UtilService instance.
	 * 
	 * @param service UtilService instance
	 */
	public void startMethod(UtilService service);

}
