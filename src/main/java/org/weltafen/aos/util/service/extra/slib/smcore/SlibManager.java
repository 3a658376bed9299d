package org.weltafen.aos.util.service.extra.slib.smcore;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.reflections.Reflections;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.weltafen.aos.util.service.DefaultLogger;
import org.weltafen.aos.util.service.extra.slib.communication.SlibUtilService;
import org.weltafen.aos.util.service.extra.slib.coremodule.CoreloadSet;
import org.weltafen.aos.util.service.extra.slib.coremodule.SlibCoremodule;

/**
 * Starts the SLib service: the SlibUtilService with its coremodules and jar modules.
 */
public class SlibManager {

	/**
	 * Scanned for processors and coremodules beside the system class loader.
	 */
	public static ClassLoader classLoader = SlibManager.class.getClassLoader();

	static SlibUtilService service = null;

	/**
	 * @return The SLib service
	 */
	public static SlibUtilService getService() {
		return service;
	}

	/**
	 * Main method of the SLib service, takes the properties of UtilService.main. Coremodules that
	 * load early start before the jar modules are loaded, the others after them.
	 * 
	 * @param args SLib service arguments
	 */
	public static void main(String[] args) throws IOException {
		service = new SlibUtilService();
		service.registerLogHandler(new DefaultLogger());
		if (System.getProperty("overrideServerDirectory") != null)
			service.serverInfoPath = System.getProperty("overrideServerDirectory") + "/.aos-service";

		ArrayList<SlibCoremodule> late = new ArrayList<SlibCoremodule>();
		for (SlibCoremodule coremodule : findCoremodules()) {
			coremodule.initCoremodule();
			if (coremodule.loadEarly()
					&& (!(coremodule instanceof CoreloadSet) || ((CoreloadSet) coremodule).allowEarlyLoading()))
				coremodule.startMethod(service);
			else
				late.add(coremodule);
		}
		service.loadJarModules();
		late.forEach(t -> t.startMethod(service));

		// Runs on the service thread, which keeps the program running, so that kill() can stop it
		service.headless();
	}

	static ArrayList<SlibCoremodule> findCoremodules() {
		ArrayList<SlibCoremodule> coremodules = new ArrayList<SlibCoremodule>();
		Reflections reflections = new Reflections(
				ConfigurationBuilder.build(classLoader).addUrls(ClasspathHelper.forJavaClassPath()));
		for (Class<? extends SlibCoremodule> type : reflections.getSubTypesOf(SlibCoremodule.class)) {
			if (type.isInterface() || Modifier.isAbstract(type.getModifiers()))
				continue;
			try {
				coremodules.add(type.getConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				SlibLogger.error("Failed to create coremodule " + type.getTypeName() + ", error: "
						+ e.getClass().getTypeName() + ": " + e.getMessage(), "SLIB");
			}
		}
		return coremodules;
	}

}
