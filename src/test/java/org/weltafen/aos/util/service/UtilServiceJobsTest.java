/*
 * JUnit tests of the plain UtilService. They cover the owner-only info file, ping checks, jar
 * module loading, log handlers, exit hooks, and the processor and module registries. Most tests
 * build a fresh service whose info file sits in a JUnit temp directory. Packets go over UDP to
 * loopback port 15199 as a 284-byte header of id, pid, key and length, followed by the content.
 * Started services are killed in finally blocks, so the port is free for the next test.
 */
package org.weltafen.aos.util.service;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.weltafen.aos.util.service.processors.PacketProcessor;
import org.weltafen.aos.util.service.processors.PingProcessor;

class UtilServiceJobsTest {

	/**
	 * Numeric id of the packet that PingProcessor answers.
	 */
	static final BigInteger PING = new BigInteger("128212619");

	/**
	 * A new temporary directory for each test; it holds the info file so that tests do not use the
	 * default path.
	 */
	@TempDir
	Path dir;

	/** Keeps every log line as "level: message" */
	static class Recorder implements SystemLogHandler {
		/**
		 * A synchronized list, since lines may be added on a service thread while the test thread
		 * reads them.
		 */
		List<String> lines = Collections.synchronizedList(new ArrayList<String>());

		public String id() {
			return "recorder";
		}

		public void error(String msg, UtilService ser) {
			lines.add("error: " + msg);
		}

		public void warn(String msg, UtilService ser) {
			lines.add("warn: " + msg);
		}

		public void info(String msg, UtilService ser) {
			lines.add("info: " + msg);
		}

		public void normal(String msg, UtilService ser) {
			lines.add("normal: " + msg);
		}
	}

	/**
	 * Counts calls of start in a static field, so tests reset it first. The implicit public empty
	 * constructor lets registerModule build it by class name.
	 */
	public static class CountingModule extends ServiceModule {
		static int starts = 0;

		public String id() {
			return "counting";
		}

		public void start(UtilService service) {
			starts++;
		}
	}

	/**
	 * Its constructor always throws, which registerModule by class name reports as an
	 * InvocationTargetException.
	 */
	public static class ThrowingModule extends ServiceModule {
		public ThrowingModule() {
			throw new IllegalStateException("no");
		}

		public String id() {
			return "throwing";
		}

		public void start(UtilService service) {
		}
	}

	/**
	 * The normal flag goes to setMode; job6 shows that true gives a socket that is not a
	 * MulticastSocket. The info file is placed in the temp directory before the start.
	 */
	UtilService started(boolean normal) {
		UtilService service = new UtilService();
		service.serverInfoPath = dir + "/.aos-service";
		service.setMode(normal);
		// headless starts the service, and waitstart then blocks until it is up, so callers can
		// send packets at once.
		service.headless();
		service.waitstart();
		return service;
	}

	/** Sends a packet to port 15199, returns the answer or null when none comes */
	static byte[] send(BigInteger id, long pid, byte[] key, int length, byte[] content) throws Exception {
		// toByteArray gives the minimal two's-complement bytes, so the id is left-padded with
		// zeros to 16 bytes; 128212619 needs 4 bytes, so 12 zero bytes come first.
		byte[] idBytes = id.toByteArray();
		// Header layout: 16 id bytes, an 8-byte pid, the key and a 4-byte length, 284 bytes with a
		// 256-byte key. The length is written as given, so tests can send one that disagrees with
		// the content. A shorter key leaves trailing zero bytes in the buffer.
		byte[] data = ByteBuffer.allocate(284 + content.length).put(new byte[16 - idBytes.length]).put(idBytes)
				.putLong(pid).put(key).putInt(length).put(content).array();
		try (DatagramSocket socket = new DatagramSocket()) {
			// The 500 ms timeout turns an unanswered packet into null instead of blocking; the
			// negative checks in job3 rely on the service staying silent.
			socket.setSoTimeout(500);
			socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 15199));
			DatagramPacket answer = new DatagramPacket(new byte[4096], 4096);
			socket.receive(answer);
			// Trims the 4096-byte receive buffer to the datagram's actual length.
			return Arrays.copyOf(answer.getData(), answer.getLength());
		} catch (SocketTimeoutException e) {
			return null;
		}
	}

	static byte[] ping(UtilService service, byte[] content) throws Exception {
		// A well-formed ping: the service's own pid and key, and a length equal to the content
		// size.
		return send(PING, service.getPid(), service.getKey(), content.length, content);
	}

	@Test
	void job1_startWritesOwnerOnlyInfoFileListensAndDeletesItOnStop() throws Exception {
		// runHeadless reads this property to place the info file in the temp directory, so the
		// property can be cleared once the call returns.
		System.setProperty("overrideServerDirectory", dir.toString());
		try {
			UtilService.runHeadless();
		} finally {
			System.clearProperty("overrideServerDirectory");
		}
		UtilService.ser.waitstart();
		// A second runHeadless while one service runs is refused.
		assertThrows(UnsupportedOperationException.class, UtilService::runHeadless);
		Path info = dir.resolve(".aos-service");
		byte[] data = Files.readAllBytes(info);
		// The info file is 264 bytes: the 8-byte pid followed by the 256-byte key.
		assertEquals(264, data.length);
		assertEquals(ProcessHandle.current().pid(), ByteBuffer.wrap(data).getLong());
		assertArrayEquals(UtilService.ser.getKey(), Arrays.copyOfRange(data, 8, 264));
		assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(info));
		// The runHeadless service listens on a MulticastSocket, unlike the in-process service of
		// job6.
		assertTrue(UtilService.ser.service instanceof MulticastSocket);
		assertNotNull(ping(UtilService.ser, new byte[0]));
		UtilService.killHeadless();
		// Killing the service removes the info file; a second kill is refused.
		assertFalse(Files.exists(info));
		assertThrows(UnsupportedOperationException.class, UtilService::killHeadless);
	}

	@Test
	void job2_staleInfoFileIsReplacedAndSecondStartExitsWithOne() throws Exception {
		// Runs a short-lived process to completion, so the pid written below belongs to no running
		// process and the info file is stale.
		Process gone = new ProcessBuilder("true").start();
		gone.waitFor();
		byte[] staleKey = new byte[256];
		Files.write(dir.resolve(".aos-service"), ByteBuffer.allocate(264).putLong(gone.pid()).put(staleKey).array());
		// started must overwrite the stale file with this process's pid and a new key.
		UtilService service = started(false);
		try {
			byte[] data = Files.readAllBytes(dir.resolve(".aos-service"));
			assertEquals(ProcessHandle.current().pid(), ByteBuffer.wrap(data).getLong());
			assertFalse(Arrays.equals(staleKey, service.getKey()));

			// Launches a second JVM that runs UtilService's main against the same directory.
			// Because this process's service owns the info file, that JVM must print the refusal
			// and exit with status 1.
			Process second = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp",
					System.getProperty("java.class.path"), "-DoverrideServerDirectory=" + dir,
					UtilService.class.getName()).redirectErrorStream(true).start();
			try {
				assertTrue(second.waitFor(60, TimeUnit.SECONDS));
				assertEquals(1, second.exitValue());
				assertTrue(new String(second.getInputStream().readAllBytes())
						.contains("Service already running for current user."));
			} finally {
				// Kills the child even when an assertion above failed.
				second.destroyForcibly();
			}
		} finally {
			service.kill();
		}
	}

	@Test
	void job3_pingIsAnsweredWithPongOnlyForTheRightKeyPidAndLength() throws Exception {
		UtilService service = started(false);
		try {
			byte[] answer = ping(service, "hello".getBytes());
			// The answer repeats the request layout: 16-byte id at offset 0, pid at 16, 256-byte
			// key at 24, length at 280 and the content from 284.
			assertEquals(new BigInteger("128272619"), new BigInteger(Arrays.copyOf(answer, 16)));
			assertEquals(service.getPid(), ByteBuffer.wrap(answer, 16, 8).getLong());
			assertArrayEquals(service.getKey(), Arrays.copyOfRange(answer, 24, 280));
			assertEquals(5, ByteBuffer.wrap(answer, 280, 4).getInt());
			assertEquals("hello", new String(answer, 284, answer.length - 284));

			// Each of these gets no answer: zeroed key, wrong pid, length larger than the content,
			// negative length, and a key one byte short.
			assertNull(send(PING, service.getPid(), new byte[256], 0, new byte[0]));
			assertNull(send(PING, service.getPid() + 1, service.getKey(), 0, new byte[0]));
			assertNull(send(PING, service.getPid(), service.getKey(), 6, "hello".getBytes()));
			assertNull(send(PING, service.getPid(), service.getKey(), -1, new byte[0]));
			assertNull(send(PING, service.getPid(), Arrays.copyOf(service.getKey(), 255), 0, new byte[0]));
		} finally {
			service.kill();
		}
	}

	@Test
	void job4_loadJarsRegistersAndStartsEachModuleBeforeTheSocketOpens() throws Exception {
		// Builds two jars at test time. Each holds a module whose start calls a package-private
		// helper from the same jar, and the helper records whether the service was online in a
		// system property.
		String jars = "";
		for (String name : new String[] { "A", "B" }) {
			Path src = Files.createDirectories(dir.resolve("src" + name + "/jobfour"));
			Files.writeString(src.resolve(name + ".java"), "package jobfour; import org.weltafen.aos.util.service.*;"
					+ "public class " + name + " extends ServiceModule { public String id() { return \"" + name
					+ "\"; } public void start(UtilService s) { new " + name + "Mark().mark(s); } }");
			Files.writeString(src.resolve(name + "Mark.java"), "package jobfour; class " + name + "Mark {"
					+ " void mark(org.weltafen.aos.util.service.UtilService s) { System.setProperty(\"jobfour."
					+ name + "\", \"online=\" + s.isOnline()); } }");
			// Compiles against the test class path so the sources can see ServiceModule and
			// UtilService; run returns 0 on success.
			assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
					System.getProperty("java.class.path"), "-d", dir.resolve("classes" + name).toString(),
					src.resolve(name + ".java").toString(), src.resolve(name + "Mark.java").toString()));
			Path jar = dir.resolve(name + ".jar");
			// Packs each class directory into a jar with the JDK's jar tool.
			assertEquals(0, java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf",
					jar.toString(), "-C", dir.resolve("classes" + name).toString(), "."));
			// Each loadJars entry is jarpath=classname, and the entries are joined by ':'.
			jars += jar + "=jobfour." + name + ":";
		}
		UtilService service = new UtilService();
		Recorder recorder = new Recorder();
		service.registerLogHandler(recorder);
		// An entry for a jar that does not exist is appended; its failure must be logged without
		// stopping the other modules.
		System.setProperty("loadJars", jars + "missing.jar=jobfour.Missing");
		try {
			// loadJarModules reads the property during this call, so the property can be cleared
			// right after.
			service.loadJarModules();
		} finally {
			System.clearProperty("loadJars");
		}
		service.serverInfoPath = dir + "/.aos-service";
		service.headless();
		service.waitstart();
		service.kill();
		// online=false shows that each module's start ran before the service went online.
		assertEquals("online=false", System.getProperty("jobfour.A"));
		assertEquals("online=false", System.getProperty("jobfour.B"));
		assertTrue(recorder.lines.contains("error: Failed to load module class: jobfour.Missing"));
	}

	@Test
	void job5_logHandlersAreUniqueByIdAndDefaultLoggerWritesErrorsAndWarnings() {
		UtilService service = new UtilService();
		service.registerLogHandler(new DefaultLogger());
		// Handlers are keyed by id, so a second DefaultLogger is refused.
		assertThrows(IllegalArgumentException.class, () -> service.registerLogHandler(new DefaultLogger()));
		PrintStream err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Captures standard error to check what DefaultLogger writes.
		System.setErr(new PrintStream(bytes, true));
		try {
			service.logerror("broken");
			service.logwarn("odd");
			service.loginfo("info");
			service.lognorm("normal");
			// Removal by the id "Default" detaches the DefaultLogger, so the error logged after it
			// is not written.
			service.removeLogHandler("Default");
			service.logerror("after removal");
		} finally {
			System.setErr(err);
		}
		// Only the error and warning lines reach standard error, each on its own line.
		assertEquals("broken" + System.lineSeparator() + "odd" + System.lineSeparator(), bytes.toString());
		// Removing an id that is no longer registered throws.
		assertThrows(IllegalArgumentException.class, () -> service.removeLogHandler("Default"));
	}

	@Test
	void job6_inProcessServiceRunsExitHooksAndLogsOneThatThrows() throws Exception {
		UtilService service = new UtilService();
		Recorder recorder = new Recorder();
		service.registerLogHandler(recorder);
		List<String> ran = new ArrayList<String>();
		// The throwing hook is added first, so the test shows that its failure is logged and the
		// next hook still runs.
		service.addExitHook(() -> {
			throw new IllegalStateException("boom");
		});
		service.addExitHook(() -> ran.add("hook"));
		service.serverInfoPath = dir + "/.aos-service";
		service.setMode(true);
		// isOnline stays false until headless has started the service.
		assertFalse(service.isOnline());
		service.headless();
		service.waitstart();
		assertTrue(service.isOnline());
		assertFalse(service.service instanceof MulticastSocket);
		assertNotNull(ping(service, new byte[0]));
		// headless is refused on a service that is already running.
		assertThrows(UnsupportedOperationException.class, service::headless);

		// callExit runs the exit hooks and stops the service; waitstop blocks until it is offline.
		service.callExit();
		service.waitstop();
		assertFalse(service.isOnline());
		assertEquals(List.of("hook"), ran);
		assertTrue(recorder.lines.contains("error: Exception in exit hook: java.lang.IllegalStateException: boom"));
		// kill still succeeds once after callExit; a second kill is refused.
		service.kill();
		assertThrows(UnsupportedOperationException.class, service::kill);
	}

	@Test
	void job7_processorsAreUniqueAndRemovedByPacketId() {
		UtilService service = new UtilService();
		PingProcessor processor = new PingProcessor();
		// Processors are keyed by packet id: a second PingProcessor is refused, and removal takes
		// the numeric id.
		service.registerProcessor(processor);
		assertThrows(IllegalArgumentException.class, () -> service.registerProcessor(new PingProcessor()));
		assertArrayEquals(new PacketProcessor[] { processor }, service.getProcessors());
		service.removeProcessor(PING);
		assertEquals(0, service.getProcessors().length);
		assertThrows(IllegalArgumentException.class, () -> service.removeProcessor(PING));
	}

	@Test
	void job8_modulesAreRegisteredByObjectOrClassNameAndStartedOnce() throws Exception {
		UtilService service = new UtilService();
		// Resets the static counter, which earlier runs in the same JVM may have raised.
		CountingModule.starts = 0;
		service.registerModule(CountingModule.class.getName());
		assertEquals("Module ID already loaded, ID: counting",
				assertThrows(IllegalArgumentException.class, () -> service.registerModule(new CountingModule()))
						.getMessage());
		// Each failure of registering by class name throws its own exception type and message:
		// class not found, no accessible empty constructor (Integer has none), and a constructor
		// that throws.
		assertEquals("Could not find the module class", assertThrows(ClassNotFoundException.class,
				() -> service.registerModule("jobeight.Missing", getClass().getClassLoader())).getMessage());
		assertEquals("Could not instanciate the module class constructor (unable to find accessible empty constructor)",
				assertThrows(NoSuchMethodException.class, () -> service.registerModule("java.lang.Integer"))
						.getMessage());
		assertEquals("Could not instanciate the module class constructor", assertThrows(
				InvocationTargetException.class, () -> service.registerModule(ThrowingModule.class.getName()))
						.getMessage());
		// constructModule only builds the module; it does not register it.
		assertTrue(UtilService.constructModule(CountingModule.class.getName(),
				getClass().getClassLoader()) instanceof CountingModule);

		// startModules is called twice, but each module is started only once.
		service.startModules();
		service.startModules();
		assertEquals(1, CountingModule.starts);
	}

}
