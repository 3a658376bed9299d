/*
 * Answers a disconnect request with one UDP reply to the sender, then disconnects the client; the
 * reply echoes the request content under this processor's id, the service PID and the key.
 */
package org.weltafen.aos.util.service.extra.slib.communication.client;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.weltafen.aos.util.service.extra.slib.communication.SlibClient;
import org.weltafen.aos.util.service.extra.slib.util.ArrayUtil;

public class ClientDisconnectProcessor extends ClientPacketProcessor {

	@Override
	public String display() {
		return "Disconnect processor";
	}

	@Override
	public BigInteger getPacketId() {
		return new BigInteger("11524211726320216213115272626171532");
	}

	/**
	 * The header is 284 bytes (16 id, 8 PID, 256 key, 4 length), so 10 bytes of content give a
	 * 294-byte reply.
	 */
	@Override
	public void process(byte[] packetKey, byte[] content, int contentlength, DatagramSocket service,
			InetAddress address, int port, SlibClient client) {
		// Buid packet
		byte[] buffer = ByteBuffer.allocate(284 + content.length)
				.put(
						ArrayUtil.fit(
								new BigInteger(
										"11524211726320216213115272626171532")
										.toByteArray(),
								(byte) 0, 16, true))
				.putLong(client.getServicePID()).put(client.getServiceKey()).putInt(content.length).put(content).array();

		// Send response
		try {
			DatagramPacket response = new DatagramPacket(buffer, buffer.length, address, port);
			// A failed send is caught, so the client is still disconnected below.
			service.send(response);
		} catch (IOException e) {
		}

		// Disconnect client
		client.disconnect();
	}

}
