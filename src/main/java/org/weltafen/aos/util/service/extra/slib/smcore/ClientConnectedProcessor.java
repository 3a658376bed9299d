/*
 * Service-side handler for the "connected" packet. For a sender not yet known as a client, it
 * creates a server-side SlibClient at the packet's reply address and port and adds it to the
 * service. It then sends the client a "client-address" packet with its AOS address and fires the
 * service's connection events. A failed send is only logged: the client stays added and the event
 * still fires.
 */
package org.weltafen.aos.util.service.extra.slib.smcore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.weltafen.aos.util.service.extra.slib.communication.SlibClient;
import org.weltafen.aos.util.service.extra.slib.communication.SlibPacket;
import org.weltafen.aos.util.service.extra.slib.communication.SlibUtilService;
import org.weltafen.aos.util.service.extra.slib.processors.ServicePacketProcessor;

/**
 * Adds a connecting client and sends it its AOS address.
 */
public class ClientConnectedProcessor extends ServicePacketProcessor<SlibClientManager> {

	@Override
	public String processorID() {
		return "connected";
	}

	@Override
	public String packetID() {
		return "connected";
	}

	@Override
	public boolean autoRegister() {
		return true;
	}

	@Override
	public void processPacket(byte[] packetKey, SlibPacket packet, SlibClient client, SlibUtilService service,
			SlibClientManager module) {
		// A non-null client means the sender is already registered, so a repeated "connected"
		// packet changes nothing.
		if (client != null)
			return;
		client = service.createServerClient(packet.getReplyAddress(), packet.getReplyPort(), service.getPid(),
				service.getKey(), "CLIENT");
		service.addClient(client);
		try {
			client.sendPacket(createPacket("client-address", client.getAOSAddress().getBytes(StandardCharsets.UTF_8)));
		} catch (IOException e) {
			SlibLogger.error("Failed to send the AOS address, error: " + e.getClass().getTypeName() + ": "
					+ e.getMessage(), "SERVICE");
		}
		service.dispatchConnectionEvent(client);
	}

}
