/*
 * Client-side processor that stores the AOS address carried by an incoming packet on the
 * SlibClient. Until this runs, a client's getAOSAddress reads "unknown".
 */
package org.weltafen.aos.util.service.extra.slib.communication.client;

import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.weltafen.aos.util.service.extra.slib.communication.SlibClient;

/**
 * Takes the AOS address that the service gives a connecting client.
 */
public class ClientAddressProcessor extends ClientPacketProcessor {

	@Override
	public String display() {
		return "Address processor";
	}

	@Override
	public BigInteger getPacketId() {
		return new BigInteger("11524211726320213161630173131");
	}

	@Override
	public void process(byte[] packetKey, byte[] content, int contentlength, DatagramSocket service,
			InetAddress address, int port, SlibClient client) {
		// Decodes as UTF-8, the same encoding ClientConnectedProcessor uses when it sends the
		// address.
		client.assignAOSAddress(new String(content, StandardCharsets.UTF_8));
	}

}
