/*
 * A test coremodule that asks to load early but, acting as its own CoreloadSet, refuses early
 * loading. When started, it writes "late start" to the shared SlibEarlyCoremodule.EVENTS list so a
 * test can see when it ran.
 */
package org.weltafen.aos.util.service.extra.slib.communication;

import org.weltafen.aos.util.service.UtilService;
import org.weltafen.aos.util.service.extra.slib.coremodule.CoreloadSet;
import org.weltafen.aos.util.service.extra.slib.coremodule.SlibCoremodule;

/**
 * Asks to load early, but its CoreloadSet does not allow it
 */
public class SlibLateCoremodule implements SlibCoremodule, CoreloadSet {

	@Override
	public boolean loadEarly() {
		return true;
	}

	@Override
	public boolean allowEarlyLoading() {
		return false;
	}

	@Override
	public void initCoremodule() {
	}

	@Override
	public void startMethod(UtilService service) {
		// The static EVENTS list is the only trace of this module. The empty initCoremodule
		// records nothing.
		SlibEarlyCoremodule.EVENTS.add("late start");
	}

}
