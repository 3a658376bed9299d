/*
 * Answers a ping with one UDP reply to the sender that echoes the request content, along with the
 * client's service PID and key, under a reply id that differs from this processor's packet id.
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

public class ClientPingProcessor extends ClientPacketProcessor {

	@Override
	public String display() {
		return "Ping processor";
	}

	@Override
	public BigInteger getPacketId() {
		return new BigInteger("128212619");
	}

	/**
	 * The reply has the same layout as the request: a 284-byte header, then the content, echoed
	 * unchanged.
	 */
	@Override
	public void process(byte[] packetKey, byte[] content, int contentlength, DatagramSocket service,
			InetAddress address, int port, SlibClient client) {
		// Send ping response
		try {

			// Buid packet
			byte[] buffer = ByteBuffer.allocate(284 + content.length)
					.put(
							ArrayUtil.fit(
									new BigInteger(
											"128272619")
											.toByteArray(),
									(byte) 0, 16, true))
					.putLong(client.getServicePID()).put(client.getServiceKey()).putInt(content.length).put(content)
					.array();

			// Build response
			DatagramPacket response = new DatagramPacket(buffer, buffer.length, address, port);
			// An IOException here is caught, so a reply that fails to send is dropped without
			// notice.
			service.send(response);
		} catch (IOException e) {
		}
	}

}
