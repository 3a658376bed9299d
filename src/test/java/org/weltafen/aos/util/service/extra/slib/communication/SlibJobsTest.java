/*
 * JUnit tests of the SLib layer, run against one service that SlibManager.main starts before all
 * tests and kill stops after them; its info file sits in a static temp directory. Clients reach
 * the service through SlibClient with that info file path and exchange packets such as echo. The
 * tests cover the client manager's connect and disconnect flow, echo requests, broadcasts,
 * post-processors, ProcessorRegistry lookups and scanning, and the coremodule start order. Because
 * the service is shared, listeners added by one test stay registered for the later ones.
 */
package org.weltafen.aos.util.service.extra.slib.communication;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.weltafen.aos.util.service.ServiceModule;
import org.weltafen.aos.util.service.UtilService;
import org.weltafen.aos.util.service.extra.slib.communication.client.ClientPacketProcessor;
import org.weltafen.aos.util.service.extra.slib.math.NUMID;
import org.weltafen.aos.util.service.extra.slib.processors.ProcessorRegistry;
import org.weltafen.aos.util.service.extra.slib.processors.ServicePacketProcessor;
import org.weltafen.aos.util.service.extra.slib.smcore.SlibManager;
import org.weltafen.aos.util.service.extra.slib.smcore.SlibModule;
import org.weltafen.aos.util.service.processors.PacketProcessor;

import example.EchoModule;
import example.EchoProcessor;

/**
 * One SLib service, started by SlibManager.main, serves all these tests
 */
class SlibJobsTest {

	@TempDir
	static Path dir;
	static SlibUtilService service;

	/**
	 * A bare SLib module with a chosen id, used to probe ProcessorRegistry for modules that have
	 * no processor classes of their own.
	 */
	public static class IdModule extends ServiceModule implements SlibModule {
		final String id;

		IdModule(String id) {
			this.id = id;
		}

		public String id() {
			return id;
		}

		public void start(UtilService service) {
		}
	}

	/**
	 * Polls every 10 ms and fails after 1000 tries, which is about 10 s.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue(i < 1000, "condition not met in 10 s");
			Thread.sleep(10);
		}
	}

	/**
	 * Logs client-side connects and disconnects into events, connects, then waits until the
	 * address sent by the service replaces "unknown".
	 */
	static SlibClient connected(SlibClient client, List<String> events) throws Exception {
		client.addConnectionHandler(() -> events.add("client connected"));
		client.addDisconnectionHandler(() -> events.add("client disconnected"));
		client.connect();
		await(() -> !client.getAOSAddress().equals("unknown"));
		return client;
	}

	static SlibPacket echo(SlibClient client, String text) throws IOException {
		// Addresses module "echo" with packet "echo" and waits for the "echo-reply" that
		// EchoProcessor sends.
		return client.sendPacketAwaitResponse(new SlibPacket("echo", "echo", text.getBytes()), "echo-reply");
	}

	@BeforeAll
	static void startSlibService() throws Exception {
		// Both properties are read during main. The jar that does not exist gives job14 a logged
		// error that marks when jar loading ran.
		System.setProperty("overrideServerDirectory", dir.toString());
		System.setProperty("loadJars", "missing.jar=jobfourteen.Missing");
		try {
			SlibManager.main(new String[0]);
			// waitstart blocks until the service started by main is up and serves packets.
			SlibManager.getService().waitstart();
		} finally {
			System.clearProperty("overrideServerDirectory");
			System.clearProperty("loadJars");
		}
		service = SlibManager.getService();
	}

	@AfterAll
	static void stopSlibService() {
		service.kill();
	}

	@Test
	void job9_slibManagerStartsTheServiceWithTheClientManager() throws Exception {
		// The info file names this process, since SlibManager.main ran inside it.
		byte[] info = Files.readAllBytes(dir.resolve(".aos-service"));
		assertEquals(ProcessHandle.current().pid(), ByteBuffer.wrap(info).getLong());
		// Both the client manager's processor and the PingProcessor are registered on the service.
		assertTrue(Arrays.stream(service.getProcessors())
				.anyMatch(t -> t.display().equals("Slib-clientmanager SLib Processor")));
		assertTrue(Arrays.stream(service.getProcessors()).anyMatch(t -> t.display().equals("Ping processor")));
	}

	@Test
	void job10_clientConnectsGetsAnAddressDisconnectsAndConnectsAgain() throws Exception {
		List<String> events = Collections.synchronizedList(new ArrayList<String>());
		// Service-side listeners are added before connecting, so they also see this test's own
		// client.
		service.connectedEvents.add(t -> events.add("service connected " + t.getAOSAddress()));
		service.disconnectedEvents.add(t -> events.add("service disconnected " + t.getAOSAddress()));
		SlibClient client = connected(new SlibClient(dir + "/.aos-service"), events);
		String address = client.getAOSAddress();
		// An address is six groups of six lower-case letters or digits, joined by colons.
		assertTrue(address.matches("([0-9a-z]{6}:){5}[0-9a-z]{6}"), address);
		assertNotNull(service.getClient(address));
		// The service's event can arrive after the client already has its address, hence the wait.
		await(() -> events.contains("service connected " + address));
		assertTrue(events.contains("client connected"));
		assertTrue(client.hasConnection());

		// disconnect takes effect on the client at once, while the service side is awaited.
		client.disconnect();
		assertFalse(client.hasConnection());
		assertTrue(events.contains("client disconnected"));
		await(() -> events.contains("service disconnected " + address));
		// The service drops the client exactly once.
		assertEquals(1, Collections.frequency(events, "service disconnected " + address));
		assertNull(service.getClient(address));

		// Reconnecting the same SlibClient yields a new address that the service knows.
		client.connect();
		await(() -> !client.getAOSAddress().equals(address));
		assertNotNull(service.getClient(client.getAOSAddress()));
		assertTrue(client.hasConnection());
		client.disconnect();
	}

	@Test
	void job11_requestReachesTheModuleProcessorAndAnUnansweredOneTimesOut() throws Exception {
		SlibClient client = new SlibClient(dir + "/.aos-service");
		// The echo request is sent without connect, and EchoProcessor's reply still arrives.
		assertEquals("echo: hello", new String(echo(client, "hello").getContent()));
		// No processor of the echo module takes this packet, so no reply comes; with the last
		// argument 1 the call fails with an IOException saying "Receive timeout".
		IOException timeout = assertThrows(IOException.class, () -> client.sendPacketAwaitResponse(
				new SlibPacket("echo", "no-processor", new byte[0]), "echo-reply", 1));
		assertEquals("Receive timeout", timeout.getMessage());
	}

	@Test
	void job12_serviceBroadcastsFindsPingsAndDisconnectsClients() throws Exception {
		List<String> events = Collections.synchronizedList(new ArrayList<String>());
		SlibClient client = new SlibClient(dir + "/.aos-service");
		// Client-side processor for "news" packets, registered before connecting so that the
		// broadcast is recorded.
		client.registerProcessor(new ClientPacketProcessor() {
			public String display() {
				return "News processor";
			}

			public BigInteger getPacketId() {
				return NUMID.encode("news");
			}

			public void process(byte[] packetKey, byte[] content, int contentlength, DatagramSocket socket,
					InetAddress address, int port, SlibClient client) {
				events.add("news " + new String(content));
			}
		});
		connected(client, events);
		SlibClient onService = service.getClient(client.getAOSAddress());
		// The service finds the same client object by AOS address and by socket address and port.
		assertSame(onService, service.getClient(onService.getAddress(), onService.getPort()));

		// broadcast reaches this connected client, whose news processor records the content.
		service.broadcast(new SlibPacket("news", "today".getBytes()));
		await(() -> events.contains("news today"));
		await(onService::hasConnection);

		// The post-processor is called with the incoming echo request, whose content it records.
		service.registerPostProcessor((packet, from) -> events.add("post " + new String(packet.getContent())));
		echo(client, "after");
		await(() -> events.contains("post after"));

		List<String> dropped = Collections.synchronizedList(new ArrayList<String>());
		onService.addDisconnectionHandler(() -> dropped.add("handler"));
		service.disconnectedEvents.add(t -> dropped.add(t == onService ? "event" : "other"));
		// Dropping the client from the service side fires its disconnection handler and the
		// service's disconnect event, and the remote client is told as well.
		service.disconnectClient(onService);
		await(() -> events.contains("client disconnected"));
		assertNull(service.getClient(client.getAOSAddress()));
		assertFalse(client.hasConnection());
		// The client's late "disconnected" packet must not disconnect it again after the 2 s timeout
		Thread.sleep(2500);
		// Exactly one handler call and one event, in that order; an "other" entry would mean some
		// other client was disconnected.
		assertEquals(List.of("handler", "event"), dropped);
	}

	@Test
	void job13_registryFindsTheModuleProcessorsAndRefusesARepeatedNumericId() throws Exception {
		EchoModule module = new EchoModule();
		// A module's root processor carries the numeric id of the module's id.
		PacketProcessor root = ProcessorRegistry.getRootProcessor(module);
		assertEquals(NUMID.encode("echo"), root.getPacketId());
		ServicePacketProcessor<EchoModule>[] processors = ProcessorRegistry.getProcessors(module);
		assertEquals(1, processors.length);
		assertTrue(processors[0] instanceof EchoProcessor);
		// Lookups go by processorID within the module; a module that was never registered has
		// none.
		assertTrue(ProcessorRegistry.hasProcessor(module, "echo"));
		assertSame(processors[0], ProcessorRegistry.getProcessor(module, "echo"));
		assertFalse(ProcessorRegistry.hasProcessor(module, "other"));
		assertFalse(ProcessorRegistry.hasProcessor(new IdModule("not-registered"), "echo"));

		// "ping" is the numeric id of the service's PingProcessor
		assertThrows(RuntimeException.class, () -> ProcessorRegistry.registerProcessorsForModule(new IdModule("ping")));

		AtomicBoolean asked = new AtomicBoolean();
		// A class retriever replaces the scan: registering a module asks it for candidate classes,
		// and an empty array gives no processors.
		ProcessorRegistry.setClassRetriever(() -> {
			asked.set(true);
			return new Class[0];
		});
		try {
			ProcessorRegistry.registerProcessorsForModule(new IdModule("retrieved"));
		} finally {
			// Null restores the default scan for later tests.
			ProcessorRegistry.setClassRetriever(null);
		}
		assertTrue(asked.get());
		assertEquals(0, ProcessorRegistry.getProcessors(new IdModule("retrieved")).length);
	}

	@Test
	void job13_registryScansTheModuleLoaderSkipsAProcessorSubclassAndLogsAFailedRetriever() throws Exception {
		// Compiles a module, its processor and a subclass of that processor into a directory that
		// only the custom loader below reads.
		Path src = Files.createDirectories(dir.resolve("src/jobthirteen")), classes = dir.resolve("classes");
		Files.writeString(src.resolve("Loaded.java"), "package jobthirteen; public class Loaded extends"
				+ " org.weltafen.aos.util.service.ServiceModule implements org.weltafen.aos.util.service.extra.slib"
				+ ".smcore.SlibModule { String id; public Loaded(String id) { this.id = id; } public String id() {"
				+ " return id; } public void start(org.weltafen.aos.util.service.UtilService s) { } }");
		Files.writeString(src.resolve("LoadedProcessor.java"), "package jobthirteen; import org.weltafen.aos.util"
				+ ".service.extra.slib.communication.*; public class LoadedProcessor extends org.weltafen.aos.util"
				+ ".service.extra.slib.processors.ServicePacketProcessor<Loaded> { public String processorID() {"
				+ " return \"loaded\"; } public String packetID() { return \"loaded\"; } public boolean autoRegister()"
				+ " { return true; } public void processPacket(byte[] k, SlibPacket p, SlibClient c, SlibUtilService"
				+ " s, Loaded m) { } }");
		Files.writeString(src.resolve("LoadedCopy.java"),
				"package jobthirteen; public class LoadedCopy extends LoadedProcessor { }");
		assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
				System.getProperty("java.class.path"), "-d", classes.toString(), src.resolve("Loaded.java").toString(),
				src.resolve("LoadedProcessor.java").toString(), src.resolve("LoadedCopy.java").toString()));
		// A module loader of a host program, not a URLClassLoader, whose classes only it can find
		ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
			// Defines the classes from the compiled directory, so they belong to this loader and
			// not to the test class path.
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				try {
					byte[] code = Files.readAllBytes(classes.resolve(name.replace('.', '/') + ".class"));
					return defineClass(name, code, 0, code.length);
				} catch (IOException e) {
					throw new ClassNotFoundException(name);
				}
			}

			// Serves the directory's files as resources, so a scan through this loader can list
			// the class files.
			protected java.util.Enumeration<java.net.URL> findResources(String name) throws IOException {
				Path path = classes.resolve(name);
				return Collections.enumeration(Files.exists(path) ? List.of(path.toUri().toURL()) : List.of());
			}
		};
		// Two instances of the same loaded class with different ids: one is registered through the
		// scan, the other through a retriever.
		var scanned = (ServiceModule & SlibModule) loader.loadClass("jobthirteen.Loaded")
				.getConstructor(String.class).newInstance("loaded");
		var listed = (ServiceModule & SlibModule) scanned.getClass().getConstructor(String.class)
				.newInstance("loaded-listed");
		ClassLoader systemLoader = SlibManager.classLoader;
		java.io.PrintStream err = System.err;
		java.io.ByteArrayOutputStream errors = new java.io.ByteArrayOutputStream();
		try {
			// Points SlibManager.classLoader at the custom loader, so the registry's scan can find
			// LoadedProcessor.
			SlibManager.classLoader = loader;
			ProcessorRegistry.registerProcessorsForModule(scanned);
			// The retriever also lists the subclass LoadedCopy, which must not become a second
			// processor.
			ProcessorRegistry.setClassRetriever(() -> new Class[] { loader.loadClass("jobthirteen.LoadedCopy"),
					loader.loadClass("jobthirteen.LoadedProcessor") });
			ProcessorRegistry.registerProcessorsForModule(listed);
			// A retriever that throws must be logged to standard error and must not propagate.
			ProcessorRegistry.setClassRetriever(() -> {
				throw new IOException("no classes");
			});
			System.setErr(new java.io.PrintStream(errors, true));
			ProcessorRegistry.registerProcessorsForModule(new IdModule("unlisted"));
		} finally {
			System.setErr(err);
			ProcessorRegistry.setClassRetriever(null);
			// Restores the shared loader so later tests scan as before.
			SlibManager.classLoader = systemLoader;
		}
		// Each module ends with exactly one processor.
		assertEquals(1, ProcessorRegistry.getProcessors(scanned).length);
		assertEquals(1, ProcessorRegistry.getProcessors(listed).length);
		assertTrue(errors.toString().contains("Failed to register processors, error: java.io.IOException: no classes"));
	}

	@Test
	void job14_coremodulesStartBeforeOrAfterTheJarModules() {
		// indexOf finds each entry's first occurrence; the missing jar's error, copied by the
		// events log handler, marks when the jar modules were loaded.
		List<String> events = SlibEarlyCoremodule.EVENTS;
		int init = events.indexOf("early init"), early = events.indexOf("early start"),
				jars = events.indexOf("Failed to load module class: jobfourteen.Missing"),
				late = events.indexOf("late start");
		// Expected order: early init, early start, jar loading, then the late start.
		assertTrue(init >= 0 && init < early && early < jars && jars < late, events.toString());
	}

}
