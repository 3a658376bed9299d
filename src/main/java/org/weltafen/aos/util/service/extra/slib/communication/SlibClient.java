/*
 * Client side of a UDP request and reply protocol with a local service. It holds the service's pid
 * and key, taken from a constructor, the setters or an info file whose first 8 bytes are the pid
 * and next 256 bytes the key. It sends framed SlibPacket datagrams to address:port, and a
 * background loop hands each incoming datagram to the registered ClientPacketProcessor chain.
 * connect() opens the shared socket, checks the service with a ping and pong, registers the
 * default processors, starts the loop and fires the connected handlers; disconnect() undoes this.
 * sendPacketAwaitResponse uses its own short-lived socket, so its replies never reach the loop.
 */
package org.weltafen.aos.util.service.extra.slib.communication;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.weltafen.aos.util.service.extra.slib.communication.client.ClientAddressProcessor;
import org.weltafen.aos.util.service.extra.slib.communication.client.ClientDisconnectProcessor;
import org.weltafen.aos.util.service.extra.slib.communication.client.ClientPacketProcessor;
import org.weltafen.aos.util.service.extra.slib.communication.client.ClientPingProcessor;
import org.weltafen.aos.util.service.extra.slib.math.NUMID;
import org.weltafen.aos.util.service.extra.slib.smcore.SlibLogger;
import org.weltafen.aos.util.service.extra.slib.util.ArrayUtil;

public class SlibClient {

	/**
	 * Set false when the loop starts and true when it returns; disconnect() polls it to wait until
	 * the loop has left.
	 */
	private volatile boolean cleanExit = false;

	protected Thread packetProcessorThread;

	// A thread runs once, so connect() makes a new one for this loop each time
	private Runnable packetProcessorLoop = new Runnable() {
		@Override
		public void run() {
			// Reset on every start, so disconnect() waits for this run and not an earlier one.
			cleanExit = false;
			while (connected) {
				try {
					// A new buffer of Integer.MAX_VALUE / 10 bytes (214748364) for each datagram,
					// larger than any UDP payload, so receive() never truncates; getLength() gives
					// the real size.
					byte[] buffer = new byte[Integer.MAX_VALUE / 10];
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					client.receive(packet);
					// connected can turn false while receive() blocks; the datagram is then
					// dropped and the loop ends.
					if (connected) {
						int packetlength = packet.getLength();
						// 284 bytes is the fixed header SlibPBufBuilder writes (16 id + 8 pid +
						// 256 key + 4 length); anything shorter is ignored.
						if (packetlength >= 284) {
							// Trimmed to the received length, so processors see only this
							// datagram's bytes.
							byte[] data = Arrays.copyOf(packet.getData(), packetlength);
							for (ClientPacketProcessor processor : processors) {
								// Processors run in registration order; the first that returns
								// true consumes the datagram and the rest are skipped.
								if (processor.checkAndRun(data, client, packet.getAddress(),
										packet.getPort(), SlibClient.this))
									break;
							}
						}
					} else
						break;
				} catch (IOException e) {
					// close() in disconnect() makes receive() throw; with connected already false
					// this is a normal stop and nothing is logged. A failure while still connected
					// counts as a lost connection, so disconnect() runs from this thread to fire
					// handlers and close the socket.
					if (connected) {
						// Client disconnected
						// Dispatch events
						disconnect();

						// Log error
						SlibLogger.error("Fatal error in processing thread, client disconnected, error: "
								+ e.getClass().getTypeName() + ": " + e.getMessage(), logch);
					}
					break;
				}
			}
			cleanExit = true;
		}
	};

	/**
	 * The first connect() appends the three default processors after any registered before it.
	 */
	protected ArrayList<ClientPacketProcessor> processors = new ArrayList<ClientPacketProcessor>();
	protected ArrayList<Runnable> disconnectedEvents = new ArrayList<Runnable>();
	protected ArrayList<Runnable> connectedEvents = new ArrayList<Runnable>();

	public ClientPacketProcessor[] getProcessors() {
		return processors.toArray(t -> new ClientPacketProcessor[t]);
	}

	/**
	 * Duplicates are judged by the byte content of getId(), so two distinct processor objects with
	 * equal id arrays collide; a duplicate throws.
	 */
	public void registerProcessor(ClientPacketProcessor processor) {
		if (!processors.stream().anyMatch(t -> Arrays.equals(t.getId(), processor.getId())))
			processors.add(processor);
		else
			throw new IllegalArgumentException("Processor already registered");
	}

	/**
	 * Matches on getPacketId() rather than the getId() array used at registration, and removes
	 * only the first match.
	 */
	public void removeProcessor(BigInteger id) {
		if (processors.stream().anyMatch(t -> id.equals(t.getPacketId())))
			processors.remove(processors.stream().filter(t -> id.equals(t.getPacketId())).findFirst().get());
		else
			throw new IllegalArgumentException("Processor not registered");
	}

	public void addConnectionHandler(Runnable handler) {
		connectedEvents.add(handler);
	}

	public void addDisconnectionHandler(Runnable handler) {
		disconnectedEvents.add(handler);
	}

	public byte[] getServiceKey() {
		return key;
	}

	public long getServicePort() {
		return port;
	}

	public long getServicePID() {
		return pid;
	}

	/**
	 * Key and pid copied into any outgoing packet that has no key yet (see sendPacket).
	 */
	byte[] key = null;
	long pid = -1;
	InetAddress address;
	int port;
	/**
	 * volatile because the loop thread reads it while connect(), disconnect() or
	 * SlibUtilService.addClient write it from other threads.
	 */
	volatile boolean connected = false;

	/**
	 * True only for clients made by SlibUtilService.createServerClient; such a client borrows the
	 * service socket, so connect() and disconnect() refuse to run.
	 */
	boolean serverside;
	DatagramSocket client;

	String logch = "CLIENT";

	/**
	 * False selects a MulticastSocket on the loopback interface with multicast loop on, true a
	 * plain DatagramSocket; both connect() and sendPacketAwaitResponse follow it.
	 */
	boolean normalServer = false;

	public void setKey(byte[] key) {
		this.key = key;
	}

	public void setPID(long pid) {
		this.pid = pid;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public void readInfoFile() throws IOException {
		readInfoFile(System.getProperty("user.home") + "/.aos-service");
	}

	/**
	 * pid comes from bytes 0-7 (big-endian, ByteBuffer's default) and key from bytes 8-263;
	 * copyOfRange zero-pads a file shorter than 264 bytes. The port is left unchanged.
	 */
	public void readInfoFile(String file) throws IOException {
		if (new File(file).exists()) {
			byte[] data = Files.readAllBytes(Path.of(file));
			pid = ByteBuffer.wrap(Arrays.copyOfRange(data, 0, 8)).getLong();
			key = Arrays.copyOfRange(data, 8, 264);
			address = InetAddress.getLoopbackAddress();
		} else {
			throw new IOException("Cannot find the service information file");
		}
	}

	public InetAddress getAddress() {
		return address;
	}

	/**
	 * More than the flag: a ping must get a pong within 2 seconds. If it does not, a client on the
	 * calling side disconnects itself, while a service-side one only returns false.
	 */
	public boolean hasConnection() {
		if (!connected)
			return false;

		// Check connection using ping
		try {
			sendPacketAwaitResponse(new SlibPacket("ping", new byte[0]), "pong", 2);
			return true;
		} catch (IOException e) {
			// Client dropped connection
			if (!serverside) {

				// Disconnect
				disconnect();
			}

			return false;
		}
	}

	/**
	 * Always targets the loopback address; the two shorter constructors use port 15199.
	 */
	public SlibClient(byte[] key, long pid, int port) {
		this.key = key;
		this.pid = pid;
		this.port = port;
		address = InetAddress.getLoopbackAddress();
	}

	public SlibClient(byte[] key, long pid) {
		this(key, pid, 15199);
	}

	public SlibClient() throws IOException {
		this(System.getProperty("user.home") + "/.aos-service");
	}

	/**
	 * Leaves every field at its default; createServerClient fills them in directly.
	 */
	SlibClient(boolean dummy) {
	}

	/**
	 * Same file layout as readInfoFile, but also sets the port to 15199.
	 */
	public SlibClient(String file) throws IOException {
		if (new File(file).exists()) {
			byte[] data = Files.readAllBytes(Path.of(file));
			pid = ByteBuffer.wrap(Arrays.copyOfRange(data, 0, 8)).getLong();
			key = Arrays.copyOfRange(data, 8, 264);
			port = 15199;
			address = InetAddress.getLoopbackAddress();
		} else {
			throw new IOException("Cannot find the service information file");
		}
	}

	public void setMode(boolean regularServer) {
		this.normalServer = regularServer;
	}

	/**
	 * Stops a reconnect from registering the defaults again, where registerProcessor would throw
	 * on the duplicates.
	 */
	private boolean first = true;

	public void connect() throws IOException {
		if (serverside)
			throw new IllegalStateException("Cannot be called from service!");
		// Calling connect() while connected does nothing.
		if (!connected) {
			if (!normalServer) {
				// Created unbound (null address); the first send() binds it to an ephemeral port.
				client = new MulticastSocket(null);
				client.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, true);
				((MulticastSocket) client)
						.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
			} else
				client = new DatagramSocket();

			// Ping the service, then send connection packet
			try {
				// On failure the new socket is closed and connect() throws with connected still
				// false.
				sendPacketAwaitResponse(new SlibPacket("ping", new byte[0]), "pong");
			} catch (IOException e) {
				client.close();
				throw e;
			}
			try {
				// The connected notice is best effort; a send failure is ignored.
				sendPacket(new SlibPacket("slib-clientmanager", "connected", new byte[0]));
			} catch (IOException e) {
			}

			// Register default processors
			if (first) {
				registerProcessor(new ClientAddressProcessor());
				registerProcessor(new ClientPingProcessor());
				registerProcessor(new ClientDisconnectProcessor());
				first = false;
			}

			// Connect
			connected = true;
			// The flag is set before the thread starts; otherwise the loop's while (connected)
			// would exit at once.
			packetProcessorThread = new Thread(packetProcessorLoop, "SlibClient Processor Thread");
			packetProcessorThread.start();

			// Dispatch events
			connectedEvents.forEach(t -> {
				try {
					t.run();
				} catch (Exception e) {
					// Log error
					SlibLogger.error("Exception in 'connected' event: " + e.getClass().getTypeName() + ": " + e.getMessage(), logch);
				}
			});
		}
	}

	public void disconnect() {
		if (serverside)
			throw new IllegalStateException("Cannot be called from service!");
		if (connected) {
			try {
				// The notice goes out on the shared socket before handlers run and the socket
				// closes; failures are ignored.
				sendPacket(new SlibPacket("slib-clientmanager", "disconnected", new byte[0]));
			} catch (IOException e) {
			}

			// Dispatch events
			disconnectedEvents.forEach(t -> {
				try {
					t.run();
				} catch (Exception e) {
					// Log error
					SlibLogger.error("Exception in 'disconnected' event: " + e.getClass().getTypeName() + ": " + e.getMessage(), logch);
				}
			});

			// Disconnect
			connected = false;
			// Closing unblocks the loop's receive() with an exception, which the loop treats as a
			// stop because connected is already false.
			client.close();

			// Wait for clean exit, unless called from the processor thread itself
			while (!cleanExit && Thread.currentThread() != packetProcessorThread) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public void sendPacket(SlibPacket packet) throws IOException {
		sendPacket(packet, client);
	}

	/**
	 * A packet without a key gets this client's key and pid, and a packet that already has one
	 * keeps it, including one reused after an earlier send. It always goes to this client's
	 * address and port.
	 */
	protected void sendPacket(SlibPacket packet, DatagramSocket socket) throws IOException {
		if (packet.key == null) {
			packet.key = key;
			packet.pid = pid;
		}
		byte[] buffer = packet.toArray();
		DatagramPacket data = new DatagramPacket(buffer, buffer.length, address, port);
		socket.send(data);
		SlibLogger.debug("Sent packet: " + packet.getId().toString() + ", content length: " + packet.getContentLength(), logch);
	}

	public SlibPacket sendPacketAwaitResponse(SlibPacket packet, String responseID) throws IOException {
		return sendPacketAwaitResponse(packet, responseID, 10);
	}

	public SlibPacket sendPacketAwaitResponse(SlibPacket packet, String responseID, int timeout) throws IOException {
		return sendPacketAwaitResponse(packet, NUMID.encode(responseID), timeout);
	}

	/**
	 * Sends through a fresh socket, then waits on a separate thread for a reply with the request's
	 * key, pid and the 16-byte responseID. A timeout of -1 gives setSoTimeout(0), so there is no
	 * receive limit. Returns the reply marked received, or throws IOException on timeout.
	 */
	public SlibPacket sendPacketAwaitResponse(SlibPacket packet, BigInteger responseID, int timeout)
			throws IOException {

		DatagramSocket client;
		if (!normalServer) {
			client = new MulticastSocket(null);
			client.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, true);
			((MulticastSocket) client)
					.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
		} else
			client = new DatagramSocket();

		// Set timeout and build expected response id
		client.setSoTimeout(timeout == -1 ? 0 : timeout * 1000);
		// responseID is fitted to 16 bytes the same way SlibPBufBuilder writes ids, so the
		// received id bytes compare byte for byte.
		byte[] idArray = ArrayUtil.fit(responseID.toByteArray(), (byte) 0, 16, true);

		// Send packet
		sendPacket(packet, client);

		// Build packet
		SlibPacket responsePacket = new SlibPacket();

		// Await response
		Thread waiter = new Thread(() -> {
			try {
				byte[] result;
				byte[] key;
				byte[] type;
				Long pid;
				int length;
				int receivedLength;
				// Loops until a datagram has the request's key and pid, the same id, a full
				// 284-byte header and a declared length that fits in what arrived. If nothing
				// matches in time, receive() times out and the thread ends with id still null.
				do {
					result = new byte[Integer.MAX_VALUE / 10];
					DatagramPacket response = new DatagramPacket(result, result.length);
					client.receive(response);

					// Compare
					result = response.getData();
					receivedLength = response.getLength();
					type = Arrays.copyOfRange(result, 0, 16);
					pid = ByteBuffer.wrap(Arrays.copyOfRange(result, 16, 24)).getLong();
					key = Arrays.copyOfRange(result, 24, 280);
					length = ByteBuffer.wrap(Arrays.copyOfRange(result, 280, 284)).getInt();
				} while (!Arrays.equals(key, packet.getKey()) || !pid.equals(packet.getPID())
						|| !Arrays.equals(type, idArray) || receivedLength < 284 || length < 0
						|| length > receivedLength - 284);

				// Read content
				byte[] content = Arrays.copyOfRange(result, 284, 284 + length);

				// Fill packet, the id last: the caller returns the packet once it is set
				responsePacket.content = content;
				responsePacket.received = true;
				responsePacket.replyaddress = address;
				responsePacket.replyport = port;
				responsePacket.internalservice = client;
				responsePacket.key = key;
				responsePacket.pid = pid;
				// id is volatile and the caller's loop stops as soon as it is non-null, so the
				// fields above are visible by then.
				responsePacket.id = new BigInteger(type);
			} catch (Exception | ThreadDeath e) {
			}
		});
		waiter.start();

		// Ticker
		int time = timeout;
		int millis = 0;
		// Ticks in 1 ms sleeps; time drops by one whenever millis runs out after 1000 ticks, and
		// the check after time reaches 0 stops the waiter. With timeout -1, time goes to -2, -3
		// and so on and never reaches 0, so this waits until a reply arrives.
		while (responsePacket.id == null) {
			if (time == 0) {

				// Stop thread
				try {
					waiter.stop();
				} catch (ThreadDeath e) {
				}

				// End loop
				break;
			}
			if (millis == 0) {
				time -= 1;
				millis = 1000;
			} else
				millis -= 1;

			// Sleep 1 milisecond
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early; with id still null this becomes the timeout
				// IOException.
				break;
			}
		}

		// Only the temporary socket is closed here, never the loop socket from connect(). On
		// success a disconnected notice goes out from it first, even for a request made before
		// connect().
		if (responsePacket.id == null) {
			client.close();
			throw new IOException("Receive timeout");
		} else {
			// Disconnect
			sendPacket(new SlibPacket("slib-clientmanager", "disconnected", new byte[0]), client);
			client.disconnect();
			client.close();

			// Return
			return responsePacket;
		}
	}

	/**
	 * createServerClient sets this to a random id that is unique among the service's clients;
	 * otherwise it stays "unknown" unless assignAOSAddress is called.
	 */
	String aosAddress = "unknown";

	public String getAOSAddress() {
		return aosAddress;
	}

	public void assignAOSAddress(String address) {
		aosAddress = address;
	}

}
