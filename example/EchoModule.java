/*
 * Declares the SLib module "echo". Its start hands the module to ProcessorRegistry, which
 * registers the module's packet processors, such as EchoProcessor, for it.
 */
package example;

import org.weltafen.aos.util.service.ServiceModule;
import org.weltafen.aos.util.service.UtilService;
import org.weltafen.aos.util.service.extra.slib.processors.ProcessorRegistry;
import org.weltafen.aos.util.service.extra.slib.smcore.SlibModule;

/**
 * Example SLib module "echo", loaded with -DloadJars=echo.jar=example.EchoModule
 */
public class EchoModule extends ServiceModule implements SlibModule {

	@Override
	public String id() {
		return "echo";
	}

	@Override
	public void start(UtilService service) {
		ProcessorRegistry.registerProcessorsForModule(this);
	}

}
