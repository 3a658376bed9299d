/*
 * Runs a local UDP command service and the helpers that control it. run() starts queued modules,
 * exits if another live instance of the same user is recorded in the info file, opens a multicast
 * or plain datagram socket, and writes its PID and a fresh random key to an owner-only file. It
 * then hands each received packet of at least 284 bytes to the registered processors in order
 * until one claims it. Log calls fan out to every registered SystemLogHandler. callExit sets a
 * shared volatile flag and sends a loopback packet so the blocked receive returns, and the static
 * helpers keep one instance in a static field.
 */
package org.weltafen.aos.util.service;

import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.StandardSocketOptions;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.regex.Pattern;

import org.weltafen.aos.util.service.processors.PacketProcessor;
import org.weltafen.aos.util.service.processors.PingProcessor;

public class UtilService {

	/**
	 * False selects a MulticastSocket joined to a group on the loopback interface; true selects a
	 * plain DatagramSocket bound to port.
	 */
	protected boolean normalServer = false;

	public void setMode(boolean normal) {
		normalServer = normal;
	}

	/**
	 * Set this before run(), because callExit sends its wake-up packet to this same value.
	 */
	private int port = 15199;

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Holds -1 until run() records the current process ID; kill() treats -1 as "not running in
	 * this process".
	 */
	private long pid = -1;
	/**
	 * Volatile because waitstart and waitstop poll it from other threads; it is false only while
	 * run() is inside its receive loop.
	 */
	private volatile boolean offline = true;

	private SecureRandom random = new SecureRandom();
	private ArrayList<SystemLogHandler> handlers = new ArrayList<SystemLogHandler>();

	/**
	 * Null until generateKey() runs, then 256 random bytes, which are also written to the info
	 * file.
	 */
	private byte[] key;

	/**
	 * Recreates the info file from scratch, deleting it first because Files.createFile fails if
	 * the file already exists.
	 */
	public void generateKey() throws IOException {
		// Delete old key file if applicable
		if (new File(serverInfoPath).exists())
			new File(serverInfoPath).delete();

		// Generate key
		loginfo("Generating key...");
		key = new byte[256];
		random.nextBytes(key);
		loginfo("Key generated.");

		// Write information and key to file
		loginfo("Writing information file...");
		// Owner-only permissions are applied when the file is created rather than after it, so the
		// key is never written to a file others can read.
		FileAttribute<?> permissions = PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"));
		// 264 bytes = 8 for the big-endian PID followed by the 256 key bytes; run() reads those
		// first 8 bytes back to find a previous instance.
		byte[] data = ByteBuffer.allocate(264).putLong(pid).put(key).array();
		Files.write(Files.createFile(Path.of(serverInfoPath), permissions), data);
		loginfo("Done.");
	}

	/**
	 * Handler ids must be unique; handlers are called in the order they were registered.
	 */
	public void registerLogHandler(SystemLogHandler sysHandler) {
		if (handlers.stream().anyMatch(t -> t.id().equals(sysHandler.id())))
			throw new IllegalArgumentException("Handler already registered");
		handlers.add(sysHandler);
	}

	public void removeLogHandler(String id) {
		if (!handlers.stream().anyMatch(t -> t.id().equals(id)))
			throw new IllegalArgumentException("Handler not registered");
		// Removes only the first handler with that id, which is the only one because registration
		// rejects duplicates.
		handlers.remove(handlers.stream().filter(t -> t.id().equals(id)).findFirst().get());
	}

	/**
	 * Each log method calls every registered handler in turn; with no handlers registered, the
	 * message goes nowhere.
	 */
	void loginfo(String message) {
		for (SystemLogHandler handler : this.handlers) {
			handler.info(message, this);
		}
	}

	void logerror(String message) {
		for (SystemLogHandler handler : this.handlers) {
			handler.error(message, this);
		}
	}

	void logwarn(String message) {
		for (SystemLogHandler handler : this.handlers) {
			handler.warn(message, this);
		}
	}

	void lognorm(String message) {
		for (SystemLogHandler handler : this.handlers) {
			handler.normal(message, this);
		}
	}

	public byte[] getKey() {
		return key;
	}

	public long getPid() {
		return pid;
	}

	/**
	 * Processors are consulted in registration order by run(), and the first one returning true
	 * stops the search.
	 */
	ArrayList<PacketProcessor> processors = new ArrayList<PacketProcessor>();
	ArrayList<Runnable> exitHooks = new ArrayList<Runnable>();

	public void addExitHook(Runnable ex) {
		exitHooks.add(ex);
	}

	public PacketProcessor[] getProcessors() {
		// Returns a new array snapshot, so changes to the returned array do not affect the
		// registered list.
		return processors.toArray(t -> new PacketProcessor[t]);
	}

	public void registerProcessor(PacketProcessor processor) {
		// Duplicates are detected by comparing the getId() byte arrays by content, not by
		// reference.
		if (processors.stream().anyMatch(t -> Arrays.equals(t.getId(), processor.getId())))
			throw new IllegalArgumentException("Processor already registered");
		processors.add(processor);
	}

	public void removeProcessor(BigInteger id) {
		// Removal matches on getPacketId() equality and removes only the first processor that
		// matches.
		if (!processors.stream().anyMatch(t -> id.equals(t.getPacketId())))
			throw new IllegalArgumentException("Processor not registered");
		processors.remove(processors.stream().filter(t -> id.equals(t.getPacketId())).findFirst().get());
	}

	/**
	 * Runs every exit hook, catching and logging each exception so that one failing hook neither
	 * skips the later hooks nor blocks shutdown.
	 */
	public void callExit() {
		exitHooks.forEach((t) -> {
			try {
				t.run();
			} catch (Exception e) {
				logerror("Exception in exit hook: " + e.getClass().getTypeName() + ": " + e.getMessage());
			}
		});
		// The flag is set before the wake-up packet is sent, so when receive returns, the loop
		// sees shutdown and breaks before any length check.
		shutdown = true;
		try {
			// Send a packet to prevent it from being stuck waiting for a packet
			DatagramSocket client = new DatagramSocket();
			// The 284-byte packet of zeros is sent to the loopback address on the service port;
			// any IOException during the send is ignored.
			DatagramPacket packet = new DatagramPacket(new byte[284], 284, InetAddress.getLoopbackAddress(), port);
			client.send(packet);
			client.disconnect();
			client.close();
		} catch (IOException e) {
		}
	}

	public void kill() {
		// Only an instance whose run() recorded a PID can be killed; the wait loop stops early if
		// this thread is interrupted.
		if (pid != -1) {
			// call exit hook and wait for service to shut down
			callExit();
			while (server.isAlive()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			}
			// Closing the socket and clearing server, pid and offline lets headless() start the
			// same instance again.
			service.disconnect();
			service.close();
			service = null;
			server = null;
			offline = true;
			pid = -1;
		} else
			throw new UnsupportedOperationException("Service not running in current process.");
	}

	public boolean isOnline() {
		return !offline;
	}

	public void waitstart() {
		// Returns at once when no headless thread exists; otherwise it polls every 100 ms until
		// run() clears offline, or until this thread is interrupted.
		if (server == null)
			return;
		while (true) {
			if (offline)
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			else
				break;
		}
	}

	public void waitstop() {
		// First waits for the loop to mark itself offline, then waits for the headless thread
		// itself to finish, so the info file has already been deleted when this returns normally.
		if (server == null)
			return;
		while (true) {
			if (!offline)
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			else
				break;
		}
		while (server.isAlive()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	public void headless() {
		if (server != null)
			throw new UnsupportedOperationException("Service already running.");
		// run() executes on a new named thread; an IOException is rethrown unchecked, which ends
		// that thread.
		server = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					UtilService.this.run();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}

		}, "AOS-Util Headless Service");
		server.start();
	}

	/**
	 * Set by headless() and cleared by kill(); the wait methods and kill() poll isAlive() on it.
	 */
	Thread server = null;

	/**
	 * Path of the info file that holds the PID and key; main and runHeadless replace the directory
	 * when the overrideServerDirectory property is set.
	 */
	public String serverInfoPath = System.getProperty("user.home") + "/.aos-service";
	protected DatagramSocket service;

	/**
	 * Call order: modules, marker property, PID, instance check, socket, key file, ping processor,
	 * then the receive loop; offline turns false only after the key file exists.
	 */
	public void run() throws IOException {
		// Initialize modules
		loginfo("Initializing modules...");
		// Only modules registered before this point are started here; modules registered later
		// need another startModules call.
		startModules();

		// Mark as util service
		loginfo("Preparing...");
		// Other instances read this marker through the attach API during their own instance check.
		System.setProperty("isAosUtilService", "true");

		// pid
		pid = ProcessHandle.current().pid();

		// Make sure server is not running in the background
		loginfo("Looking for other instances...");
		Long prevpid = null;
		if (new File(serverInfoPath).exists()) {
			// Only the first 8 bytes are used; Arrays.copyOf pads a shorter file with zeros, so a
			// 3-byte file yields a PID of 0.
			prevpid = ByteBuffer
					.wrap(Arrays.copyOf(Files.readAllBytes(Path.of(serverInfoPath)), Long.BYTES)).getLong();
			VirtualMachine vm = null;
			try {
				// Exits if the stored PID is this process, or a live process of the same user that
				// reports the marker property. If attaching fails, or the process or its user can't
				// be read, the old file is treated as stale.
				if (prevpid.equals(pid) || (!ProcessHandle.of(prevpid).isEmpty()
						&& ProcessHandle.of(prevpid).get().info().user().get()
								.equals(System.getProperty("user.name"))
						&& "true".equals((vm = VirtualMachine.attach(Long.toString(prevpid))).getSystemProperties()
								.getProperty("isAosUtilService")))) {
					logerror("Service already running for current user.");
					System.exit(1);
				}
				if (vm != null)
					vm.detach();
			} catch (IOException | AttachNotSupportedException | NoSuchElementException e) {
			}
			// Reached only when no live instance was found, so the stale file is removed;
			// generateKey recreates it later.
			new File(serverInfoPath).delete();
		}

		//
		// Runs on multicast or localhost udp socket
		//
		loginfo("Starting service...");

		// Start
		if (!normalServer) {
			service = new MulticastSocket(port);
			service.setOption(StandardSocketOptions.SO_REUSEPORT, true);
			service.setOption(StandardSocketOptions.SO_REUSEADDR, true);
			service.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, true);

			((MulticastSocket) service).joinGroup(new InetSocketAddress("224.0.0.3", port),
					NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
		} else
			service = new DatagramSocket(port);

		// Write to console
		lognorm("Service PID: " + pid);

		//
		// Generate key
		//

		generateKey();

		//
		// Wait for commands
		//

		registerProcessor(new PingProcessor());
		// The ping processor is registered last, after any processors the modules added, so it is
		// tried after theirs.
		lognorm("Service is waiting for remote commands.");
		offline = false;
		// Integer.MAX_VALUE / 10 = 214748364 bytes are allocated for every packet received.
		while (!shutdown) {
			// Read packet
			byte[] buffer = new byte[Integer.MAX_VALUE / 10];
			// Processors get a copy of the received bytes alone, so a length past them is refused.
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			// Blocks until a datagram arrives; callExit relies on this to wake the loop up.
			service.receive(packet);

			// Handle exit
			if (shutdown) {
				lognorm("Shutting down...");
				break;
			}

			// Ignore packets that are too short
			var packetlength = packet.getLength();
			// Datagrams shorter than 284 bytes are dropped without reaching any processor.
			if (packetlength < 284) {
				continue;
			}

			// Processors
			byte[] data = Arrays.copyOf(packet.getData(), packetlength);
			// If no processor returns true, the packet is dropped.
			for (PacketProcessor processor : this.processors)
				if (processor.checkAndRun(data, service, packet.getAddress(), packet.getPort(), this))
					break;
		}
		// Runs only when the loop exits through shutdown; the info file is removed before offline
		// is set, which is the state waitstop waits for.
		lognorm("Service has been shut down.");
		new File(serverInfoPath).delete();
		offline = true;
	}

	/**
	 * Volatile because callExit sets it from another thread while run() loops.
	 */
	private volatile boolean shutdown = false;

	/**
	 * The single instance managed by main, runHeadless and killHeadless; it is null when none is
	 * active.
	 */
	static UtilService ser = null;
	ArrayList<ServiceModule> modules = new ArrayList<ServiceModule>();

	/**
	 * Reads the loadJars system property as "jar=class" entries separated by ':', where a
	 * backslash before ':' or '=' stops the split there, e.g.
	 * "mods/a.jar=pkg.ModA:mods/b.jar=pkg.ModB" gives two entries; an entry without '=' throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void loadJarModules() {
		// Parse jars
		if (System.getProperty("loadJars") != null) {
			loginfo("Loading command line modules...");

			// Load all jars
			String[] data = System.getProperty("loadJars").split("(?<!\\\\)" + Pattern.quote(":"));
			HashMap<String, String> jars = new HashMap<String, String>();
			for (String file : data) {
				String jar = file.split("(?<!\\\\)" + Pattern.quote("="))[0];
				String _class = file.split("(?<!\\\\)" + Pattern.quote("="))[1];
				loginfo("Queued jarfile: " + jar + " for loading.");
				// Entries are keyed by jar path, so a jar listed twice keeps only its last class
				// name.
				jars.put(jar, _class);
			}

			// Create multi-jar class loader
			URL[] urls = jars.keySet().stream().map(t -> {
				try {
					return new File(t).toURI().toURL();
				} catch (MalformedURLException e) {
					return null;
				}
			}).toArray(URL[]::new);
			// One loader covers every jar, with this class's loader as its parent, so modules can
			// see ServiceModule and each other's classes.
			URLClassLoader loader = new URLClassLoader(urls, UtilService.class.getClassLoader());

			// Start modules
			for (String _class : jars.values()) {
				// Each failure is logged and skipped, so the remaining modules still load.
				try {
					registerModule(_class, loader);
				} catch (ClassNotFoundException | InstantiationException | IllegalAccessException
						| IllegalArgumentException | InvocationTargetException | NoSuchMethodException
						| SecurityException e) {
					logerror("Failed to load module class: " + _class);
				} catch (Exception e) {
					logerror("Failed to load module class: " + _class + ", exception message: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Modules start in registration order; if start throws, the exception propagates, so that
	 * module stays uninitialized and later modules are not started.
	 */
	public void startModules() {
		for (ServiceModule module : modules) {
			if (!module.isInitialized()) {
				module.start(this);

				try {
					// A reflection failure here is swallowed, which leaves the flag false, so the
					// next startModules call starts that module again.
					Field f = ServiceModule.class.getDeclaredField("initialized");
					f.setAccessible(true);
					f.set(module, true);
					f.setAccessible(false);
				} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
				}
			}
		}
	}

	/**
	 * Ids are compared with Objects.equals, so a single null id is allowed; the module is only
	 * queued here, not started.
	 */
	public void registerModule(ServiceModule module) throws IllegalArgumentException {
		loginfo("Loading module: " + module.id() + "...");
		String id = module.id();
		if (modules.stream().anyMatch(t -> Objects.equals(t.id(), id)))
			throw new IllegalArgumentException("Module ID already loaded, ID: " + id);
		loginfo("Loaded module: " + module.id());
		modules.add(module);
	}

	public void registerModule(String classpath) throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		// Resolves the class through the system class loader.
		registerModule(classpath, ClassLoader.getSystemClassLoader());
	}

	public void registerModule(String classpath, ClassLoader loader) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		// Replaces each exception with a fixed message; an IllegalArgumentException becomes an
		// IllegalAccessException, and only InvocationTargetException keeps the original as its
		// cause.
		try {
			registerModule(constructModule(classpath, loader));
		} catch (ClassNotFoundException e) {
			throw new ClassNotFoundException("Could not find the module class");
		} catch (InstantiationException e) {
			throw new InstantiationException(
					"Could not instanciate the module class (unable to accessible find empty constructor)");
		} catch (IllegalAccessException e) {
			throw new IllegalAccessException(
					"Could not access the module class constructor (unable to find accessible empty constructor)");
		} catch (IllegalArgumentException e) {
			throw new IllegalAccessException(
					"Could not instanciate the module class constructor (unable to find accessible empty constructor)");
		} catch (InvocationTargetException e) {
			throw new InvocationTargetException(e, "Could not instanciate the module class constructor");
		} catch (NoSuchMethodException e) {
			throw new NoSuchMethodException(
					"Could not instanciate the module class constructor (unable to find accessible empty constructor)");
		} catch (SecurityException e) {
			throw new SecurityException(
					"Could not instanciate the module class constructor (unable to find accessible empty constructor)");
		}
	}

	/**
	 * Creates a module object
	 * 
	 * @param <T>       Object type
	 * @param classpath Module classpath
	 * @param loader    Class loader for the module
	 * @return Object instance
	 * @throws InstantiationException    If instantiation fails
	 * @throws IllegalAccessException    If constructor access fails
	 * @throws IllegalArgumentException  If constructor access fails
	 * @throws InvocationTargetException If constructor invoke fails
	 * @throws NoSuchMethodException     If constructor not found
	 * @throws SecurityException         If security policy does not allow access
	 * @throws ClassNotFoundException    If the class does not exist
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ServiceModule> T constructModule(String classpath, ClassLoader loader)
			throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
			NoSuchMethodException, SecurityException, ClassNotFoundException {
		@SuppressWarnings("rawtypes")
		Class cl = loader.loadClass(classpath);
		Constructor<T> ctor = cl.getDeclaredConstructor();
		// A no-argument constructor of any visibility works, because access checks are turned off
		// for it.
		ctor.setAccessible(true);
		return ctor.newInstance();
	}

	/**
	 * Main method for the server
	 * 
	 * @param args AOS Util Service arguments
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		ser = new UtilService();
		// The logger is registered before jars load, so module load errors reach standard error.
		ser.registerLogHandler(new DefaultLogger());
		ser.loadJarModules();
		// The directory override is applied after module loading and before run(), which is the
		// first place that reads the path.
		if (System.getProperty("overrideServerDirectory") != null)
			ser.serverInfoPath = System.getProperty("overrideServerDirectory") + "/.aos-service";
		ser.run();
		// Reached after run() returns normally, so a later runHeadless call is allowed.
		ser = null;
	}

	/**
	 * Runs the AOS Utility Service in headless mode
	 */
	public static void runHeadless() {
		if (ser != null)
			throw new UnsupportedOperationException("Service already running.");
		// No log handler or jar module is added here, so the headless service logs nothing.
		ser = new UtilService();
		if (System.getProperty("overrideServerDirectory") != null)
			ser.serverInfoPath = System.getProperty("overrideServerDirectory") + "/.aos-service";
		ser.headless();
	}

	/**
	 * Kills a headless service if running
	 */
	public static void killHeadless() {
		if (ser == null)
			throw new UnsupportedOperationException("Service not running in current process.");
		// kill() blocks until the headless thread ends; ser is cleared only if kill() does not
		// throw.
		ser.kill();
		ser = null;
	}

}
