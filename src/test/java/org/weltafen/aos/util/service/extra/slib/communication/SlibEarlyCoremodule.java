/*
 * Test coremodule that SlibManager finds by scanning the class path. It loads early and allows
 * early loading, so SlibManager starts it before the jar modules are loaded. It records its init
 * and start in EVENTS. It then registers a log handler that copies error and info messages into
 * EVENTS, and registers the echo module that SlibJobsTest talks to.
 */
package org.weltafen.aos.util.service.extra.slib.communication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.weltafen.aos.util.service.SystemLogHandler;
import org.weltafen.aos.util.service.UtilService;
import org.weltafen.aos.util.service.extra.slib.coremodule.CoreloadSet;
import org.weltafen.aos.util.service.extra.slib.coremodule.SlibCoremodule;

import example.EchoModule;

/**
 * Registers the README's example module "echo", and records the start order
 */
public class SlibEarlyCoremodule implements SlibCoremodule, CoreloadSet {

	/**
	 * Static so that SlibJobsTest can read the start order after SlibManager has created this
	 * class by reflection.
	 */
	static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

	@Override
	public boolean loadEarly() {
		return true;
	}

	@Override
	public boolean allowEarlyLoading() {
		return true;
	}

	@Override
	public void initCoremodule() {
		EVENTS.add("early init");
	}

	@Override
	public void startMethod(UtilService service) {
		EVENTS.add("early start");
		service.registerLogHandler(new SystemLogHandler() {
			public String id() {
				return "events";
			}

			public void error(String msg, UtilService ser) {
				EVENTS.add(msg);
			}

			public void warn(String msg, UtilService ser) {
			}

			public void info(String msg, UtilService ser) {
				EVENTS.add(msg);
			}

			public void normal(String msg, UtilService ser) {
			}
		});
		service.registerModule(new EchoModule());
	}

}
