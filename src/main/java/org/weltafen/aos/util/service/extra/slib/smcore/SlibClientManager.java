/*
 * Coremodule that registers itself with the service as an ordinary module in the early coremodule
 * phase, since loadEarly is true. Its start then registers the "connected" and "disconnected"
 * processors through ProcessorRegistry.
 */
package org.weltafen.aos.util.service.extra.slib.smcore;

import org.weltafen.aos.util.service.ServiceModule;
import org.weltafen.aos.util.service.UtilService;
import org.weltafen.aos.util.service.extra.slib.coremodule.SlibCoremodule;
import org.weltafen.aos.util.service.extra.slib.processors.ProcessorRegistry;

/**
 * SLib's own coremodule: the module "slib-clientmanager", whose processors take the "connected"
 * and "disconnected" packets of SlibClient.
 */
public class SlibClientManager extends ServiceModule implements SlibModule, SlibCoremodule {

	@Override
	public String id() {
		return "slib-clientmanager";
	}

	@Override
	public void start(UtilService service) {
		ProcessorRegistry.registerProcessorsForModule(this);
	}

	@Override
	public boolean loadEarly() {
		return true;
	}

	@Override
	public void initCoremodule() {
	}

	@Override
	public void startMethod(UtilService service) {
		service.registerModule(this);
	}

}
