package org.weltafen.aos.util.service.extra.slib.processors;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.Callable;

import org.weltafen.aos.util.service.ServiceModule;
import org.weltafen.aos.util.service.extra.slib.smcore.SlibLogger;
import org.weltafen.aos.util.service.extra.slib.smcore.SlibManager;
import org.weltafen.aos.util.service.extra.slib.smcore.SlibModule;
import org.reflections.Reflections;
import org.reflections.util.ConfigurationBuilder;

/**
 * 
 * Processor Scanner
 *
 */
public class ProcessorRegistry {

	/**
	 * Holds one root SlibProcessor per module. Modules are matched by id() rather than by
	 * instance, so two module objects with the same id share one root.
	 */
	static ArrayList<SlibProcessor<?>> processors = new ArrayList<SlibProcessor<?>>();

	public static void setClassRetriever(Callable<Class<? extends ServicePacketProcessor<?>>[]> classRetriever) {
		manualClassGetter = classRetriever;
	}

	private static Callable<Class<? extends ServicePacketProcessor<?>>[]> manualClassGetter = null;

	/**
	 * Registers all processors of a module
	 * 
	 * @param module
	 */
	public static <T extends ServiceModule & SlibModule> void registerProcessorsForModule(T module) {
		// The class source is picked lazily on the first registration. Call setClassRetriever
		// before then to use something other than the classpath scan.
		if (manualClassGetter == null) {
			setDefaultGetter();
		}
		SlibLogger.info("Registering processors for module: " + module.id() + "...", "SLIB");

		// A repeat call for a module id reuses the existing root. Creating another would run its
		// constructor, which registers with the service again.
		if (!processors.stream().anyMatch(t -> t.module.id().equals(module.id()))) {
			processors.add(new SlibProcessor<T>(module, SlibManager.getService()));
		}
		SlibProcessor<T> processor = getRootProcessor(module);
		try {
			Class<? extends ServicePacketProcessor<?>>[] classes = manualClassGetter.call();
			for (Class<? extends ServicePacketProcessor<?>> proc : classes) {
				// Only classes whose direct generic superclass names this module's exact class as
				// its type argument are picked. The argument's type name is compared with the
				// canonical name, so a processor declared for a supertype of the module does not
				// match.
				if (proc.getGenericSuperclass() instanceof ParameterizedType
						&& ((ParameterizedType) proc.getGenericSuperclass()).getActualTypeArguments()[0].getTypeName()
								.equals(module.getClass().getCanonicalName())) {

					try {
						// Each processor class needs a public no-argument constructor. Without one
						// the error is logged and that class is skipped.
						@SuppressWarnings("rawtypes")
						Constructor constructor = proc.getConstructor();
						constructor.setAccessible(true);
						@SuppressWarnings("unchecked")
						ServicePacketProcessor<T> packetproc = (ServicePacketProcessor<T>) constructor.newInstance();
						// Processors that return false from autoRegister are created here and then
						// discarded. They have to be registered on the root processor separately.
						if (packetproc.autoRegister()) {
							if (!processor.hasSlibProcessor(packetproc.processorID())) {
								processor.registerSlibProcessor(packetproc);
							}
						}
						constructor.setAccessible(false);
					} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
							| IllegalArgumentException | InvocationTargetException e) {
						SlibLogger.error("Failed to register processor, error: " + e.getClass().getTypeName() + ": "
								+ e.getMessage(), "SLIB");
					}

				}
			}
		} catch (Exception e) {
			SlibLogger.error("Failed to register processors, error: " + e.getClass().getTypeName() + ": "
					+ e.getMessage(), "SLIB");
		}
	}

	/**
	 * Gets the registered processors for a module
	 * 
	 * @param module Module to get processors of
	 * @return Module's registered processors
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ServiceModule & SlibModule> ServicePacketProcessor<T>[] getProcessors(T module) {
		// Returns an empty array, never null, when the module has no root processor.
		ArrayList<ServicePacketProcessor<T>> lst = new ArrayList<ServicePacketProcessor<T>>();
		if (processors.stream().anyMatch(t -> t.module.id().equals(module.id()))) {
			for (ServicePacketProcessor<?> proc : getRootProcessor(module).getSlibProcessors()) {
				lst.add((ServicePacketProcessor<T>) proc);
			}
		}
		return lst.toArray(new ServicePacketProcessor[0]);
	}

	/**
	 * Checks if a module has the specified processor
	 * 
	 * @param <T>       Module type
	 * @param module    The module
	 * @param processor The processor id
	 * @return True if the processor exists, false otherwise
	 */
	public static <T extends ServiceModule & SlibModule> boolean hasProcessor(T module, String processor) {
		if (getRootProcessor(module) == null)
			return false;
		return getRootProcessor(module).hasSlibProcessor(processor);
	}

	/**
	 * Attempts to get a processor
	 * 
	 * @param <T>       Module type
	 * @param module    The module
	 * @param processor The processor id
	 * @return ServicePacketProcessor instance
	 */
	public static <T extends ServiceModule & SlibModule> ServicePacketProcessor<T> getProcessor(T module,
			String processor) {
		if (getRootProcessor(module) == null)
			return null;
		return getRootProcessor(module).getSlibProcessor(processor);
	}

	/**
	 * Attempts to get the SlibProcessor
	 * 
	 * @param <T>    Module type
	 * @param module Module instance
	 * @return SlibProcessor instance
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ServiceModule & SlibModule> SlibProcessor<T> getRootProcessor(T module) {
		// Returns null when nothing is registered under this module id. hasProcessor and
		// getProcessor check for that before using the root.
		if (!processors.stream().anyMatch(t -> t.module.id().equals(module.id()))) {
			return null;
		}
		return ((SlibProcessor<T>) processors.stream().filter(t -> t.module.id().equals(module.id())).findFirst()
				.get());
	}

	/**
	 * The default retriever gives Reflections every classpath root that contains a package defined
	 * by either class loader.
	 */
	@SuppressWarnings("unchecked")
	private static void setDefaultGetter() {
		setClassRetriever(() -> {
			ClassLoader cl = ClassLoader.getSystemClassLoader();
			ConfigurationBuilder conf = ConfigurationBuilder.build(SlibManager.classLoader);
			for (Package p : cl.getDefinedPackages()) {
				// Package names become resource paths, e.g. "org.weltafen" becomes "org/weltafen".
				// getResources then yields one URL per root that holds that path.
				String rname = p.getName().replace(".", "/");
				Enumeration<URL> roots = cl.getResources(rname);
				for (URL root : Collections.list(roots)) {
					conf.addUrls(root);
				}
			}
			for (Package p : SlibManager.classLoader.getDefinedPackages()) {
				String rname = p.getName().replace(".", "/");
				Enumeration<URL> roots = SlibManager.classLoader.getResources(rname);
				for (URL root : Collections.list(roots)) {
					conf.addUrls(root);
				}
			}
			Reflections reflections = new Reflections(conf);
			return (Class<? extends ServicePacketProcessor<?>>[]) reflections
					.getSubTypesOf(ServicePacketProcessor.class).toArray(t -> new Class[t]);
		});
	}

}
