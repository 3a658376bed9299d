/*
 * Base for service extensions: UtilService.startModules calls start, then sets the private
 * initialized flag by reflection so later calls skip it.
 */
package org.weltafen.aos.util.service;

public abstract class ServiceModule {

	public abstract String id();

	private boolean initialized = false;

	public boolean isInitialized() {
		return initialized;
	}

	public abstract void start(UtilService service);

}
