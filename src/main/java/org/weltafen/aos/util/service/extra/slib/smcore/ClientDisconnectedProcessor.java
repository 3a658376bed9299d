/*
 * Service-side handler for the "disconnected" packet. It passes a known client to the service's
 * disconnectClient and ignores senders that are not registered clients.
 */
package org.weltafen.aos.util.service.extra.slib.smcore;

import org.weltafen.aos.util.service.extra.slib.communication.SlibClient;
import org.weltafen.aos.util.service.extra.slib.communication.SlibPacket;
import org.weltafen.aos.util.service.extra.slib.communication.SlibUtilService;
import org.weltafen.aos.util.service.extra.slib.processors.ServicePacketProcessor;

/**
 * Drops a client that disconnects.
 */
public class ClientDisconnectedProcessor extends ServicePacketProcessor<SlibClientManager> {

	@Override
	public String processorID() {
		return "disconnected";
	}

	@Override
	public String packetID() {
		return "disconnected";
	}

	@Override
	public boolean autoRegister() {
		return true;
	}

	@Override
	public void processPacket(byte[] packetKey, SlibPacket packet, SlibClient client, SlibUtilService service,
			SlibClientManager module) {
		// The client is null when the sender is not, or is no longer, a registered client, as
		// after the service has already dropped it itself.
		if (client != null)
			service.disconnectClient(client);
	}

}
