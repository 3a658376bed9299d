/*
 * Service side of the protocol: a UtilService whose inherited socket and mode serve a list of
 * SlibClient entries, one per peer address and port. It adds, looks up, broadcasts to and removes
 * these clients. Clients made by createServerClient share the service socket and get a random
 * colon-separated address that is unique in the list. The dispatch methods run a client's own
 * handlers first and then the service's, logging and skipping any handler that throws. run()
 * switches SlibPacket into service mode before the inherited run starts.
 */
package org.weltafen.aos.util.service.extra.slib.communication;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Random;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.weltafen.aos.util.service.UtilService;
import org.weltafen.aos.util.service.extra.slib.smcore.SlibLogger;
import org.weltafen.aos.util.service.extra.slib.util.ArrayUtil;

public class SlibUtilService extends UtilService {

	/**
	 * A client's identity is its address and port pair; addClient, getClient and disconnectClient
	 * all match on it.
	 */
	private ArrayList<SlibClient> clients = new ArrayList<SlibClient>();

	protected ArrayList<BiConsumer<SlibPacket, SlibClient>> postProcessorEvents = new ArrayList<BiConsumer<SlibPacket, SlibClient>>();
	protected ArrayList<Consumer<SlibClient>> disconnectedEvents = new ArrayList<Consumer<SlibClient>>();
	protected ArrayList<Consumer<SlibClient>> connectedEvents = new ArrayList<Consumer<SlibClient>>();

	public void registerPostProcessor(BiConsumer<SlibPacket, SlibClient> postProcessor) {
		postProcessorEvents.add(postProcessor);
	}

	public void dispatchPostProcessors(SlibPacket packet, SlibClient client) {
		// Dispatch events
		postProcessorEvents.forEach(t -> {
			try {
				t.accept(packet, client);
			} catch (Exception e) {
				// Log error
				SlibLogger.error("Exception in 'post-process' event: " + e.getClass().getTypeName() + ": " + e.getMessage(), "SERVICE");
			}
		});
	}

	public void dispatchConnectionEvent(SlibClient client) {
		client.connectedEvents.forEach(t -> {
			try {
				t.run();
			} catch (Exception e) {
				// Log error
				SlibLogger.error("Exception in 'connected' event: " + e.getClass().getTypeName() + ": " + e.getMessage(), "CLIENT");
			}
		});
		connectedEvents.forEach(t -> {
			try {
				t.accept(client);
			} catch (Exception e) {
				// Log error
				SlibLogger.error("Exception in 'connected' event: " + e.getClass().getTypeName() + ": " + e.getMessage(), "SERVICE");
			}
		});
	}

	public void dispatchDisconnectedEvent(SlibClient client) {
		client.disconnectedEvents.forEach(t -> {
			try {
				t.run();
			} catch (Exception e) {
				// Log error
				SlibLogger.error("Exception in 'disconnected' event: " + e.getClass().getTypeName() + ": " + e.getMessage(), "CLIENT");
			}
		});
		disconnectedEvents.forEach(t -> {
			try {
				t.accept(client);
			} catch (Exception e) {
				// Log error
				SlibLogger.error("Exception in 'disconnected' event: " + e.getClass().getTypeName() + ": " + e.getMessage(), "SERVICE");
			}
		});
	}

	public SlibClient[] getClients() {
		return clients.toArray(t -> new SlibClient[t]);
	}

	public void addClient(SlibClient client) {
		// A client with an address and port already listed is silently ignored; a new one is
		// marked connected without connect(), which a service-side client cannot call.
		if (!clients.stream().anyMatch(t -> t.address.equals(client.address) && t.port == client.port)) {
			client.connected = true;
			clients.add(client);
		}
	}

	public SlibClient getClient(InetAddress address, int port) {
		if (clients.stream().anyMatch(t -> t.address.equals(address) && t.port == port)) {
			return clients.stream().filter(t -> t.address.equals(address) && t.port == port).findFirst().get();
		} else {
			// Returns null when no client has this address and port.
			return null;
		}
	}

	/**
	 * Matching is by address and port, so the argument may be a different object from the listed
	 * one; the listed one sends the notice, but the events receive the argument.
	 */
	public void disconnectClient(SlibClient client) {
		if (clients.stream().anyMatch(t -> t.address.equals(client.address) && t.port == client.port)) {
			SlibClient serviceClient = clients.stream().filter(t -> t.address.equals(client.address)
					&& t.port == client.port).findFirst().get();

			// Remove client first, so its reply "disconnected" packet finds no client
			clients.remove(serviceClient);

			// Send disconnect packet
			try {
				// Waits up to 2 seconds for the peer to echo client-disconnect; no answer or any
				// error is ignored, and the removal stands.
				serviceClient.sendPacketAwaitResponse(new SlibPacket("client-disconnect", new byte[0]),
						"client-disconnect", 2);
			} catch (Exception e) {
			}

			// Dispatch events
			dispatchDisconnectedEvent(client);
		}
	}

	/**
	 * Marks the packet received so sendReply works, replying through the given socket to the
	 * sender's address and port.
	 */
	public static SlibPacket createReceivedPacket(BigInteger id, byte[] content, InetAddress replyaddress, int replyport,
			String logch, DatagramSocket socket) {
		SlibPacket packet = new SlibPacket(id, content);
		packet.received = true;
		packet.replyaddress = replyaddress;
		packet.replyport = replyport;
		packet.internalservice = socket;
		packet.logch = logch;
		return packet;
	}

	Random rnd = new Random();

	/**
	 * Fills the package-private fields directly instead of calling connect(), because the client
	 * reuses the service socket and mode.
	 */
	public SlibClient createServerClient(InetAddress address, int port, long pid, byte[] key, String logch) {
		SlibClient client = new SlibClient(true);

		client.serverside = true;
		client.address = address;
		client.port = port;
		client.pid = pid;
		client.key = key;
		client.client = service;
		client.logch = logch;
		client.normalServer = this.normalServer;

		while (true) {
			// Characters come from '0' and the ranges ArrayUtil builds from '1'-'9' and 'a'-'z'.
			Character[] chars = ArrayUtil.buildArray('0', ArrayUtil.rangingNumeric('1', '9', true, true),
					ArrayUtil.rangingNumeric('a', 'z', true, true));
			String txt = "";
			int frag = 6;
			int fragIndex = 0;
			// 36 random characters with a colon after every 6th; the trailing colon is stripped
			// below, giving six groups and 41 characters.
			for (int index = 0; index < (6 * frag); index++) {
				txt += chars[rnd.nextInt(chars.length)];
				fragIndex++;
				if (fragIndex == frag) {
					fragIndex = 0;
					txt += ":";
				}
			}
			if (txt.endsWith(":"))
				txt = txt.substring(0, txt.length() - 1);
			String txtF = txt;
			// Draws again until no listed client has this id; the new client is not in the list
			// yet.
			if (!clients.stream().anyMatch(t -> t.getAOSAddress().equals(txtF))) {
				client.aosAddress = txt;
				break;
			}
		}

		return client;
	}

	@Override
	public void run() throws IOException {
		// Must be set before super.run(), so packets built while serving carry the service's key.
		SlibPacket.fromServer = true;
		super.run();
	}

	public void broadcast(SlibPacket packet) {
		SlibLogger.debug("Broadcasting packet: " + packet.getId().toString() + ", content length: "
				+ packet.getContentLength(), "SERVICE");
		// A send failure for one client is logged, and the loop goes on to the next.
		for (SlibClient client : clients) {
			try {
				client.sendPacket(packet);
			} catch (IOException e) {
				StringWriter writer = new StringWriter();
				PrintWriter w = new PrintWriter(writer);
				e.printStackTrace(w);
				SlibLogger.error(writer.toString(), "SERVICE");
				w.close();
			}
		}
	}

	/**
	 * Looks up by the address from createServerClient; returns null when none matches.
	 */
	public SlibClient getClient(String clientId) {
		if (clients.stream().anyMatch(t -> t.getAOSAddress().equals(clientId))) {
			return clients.stream().filter(t -> t.getAOSAddress().equals(clientId)).findFirst().get();
		} else {
			return null;
		}
	}

}
