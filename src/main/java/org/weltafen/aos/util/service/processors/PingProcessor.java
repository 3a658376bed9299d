/*
 * Answers a ping by echoing the received content to the sender. The reply uses the same header
 * layout that PacketProcessor parses, with a different 16-byte id.
 */
package org.weltafen.aos.util.service.processors;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.weltafen.aos.util.service.UtilService;

public class PingProcessor extends PacketProcessor {

	@Override
	public String display() {
		return "Ping processor";
	}

	@Override
	public BigInteger getPacketId() {
		return new BigInteger("128212619");
	}

	@Override
	public void process(byte[] packetKey, byte[] content, int contentlength, DatagramSocket service,
			InetAddress address, int port, UtilService server) {
		// Echo the content back as a ping response
		try {
			// The buffer holds 284 header bytes (16 id, 8 pid, 256 key, 4 length) plus the echoed
			// content.
			byte[] buffer = ByteBuffer.allocate(284 + content.length)
					.put(
							org.weltafen.aos.util.service.extra.slib.util.ArrayUtil
									.fit(new BigInteger("128272619").toByteArray(), (byte) 0, 16, true))
					.putLong(server.getPid()).put(server.getKey()).putInt(content.length).put(content).array();
			DatagramPacket response = new DatagramPacket(buffer, buffer.length, address, port);
			// An IOException from send is caught and ignored, so a failed reply is not reported.
			service.send(response);
		} catch (IOException e) {
		}
	}

}
