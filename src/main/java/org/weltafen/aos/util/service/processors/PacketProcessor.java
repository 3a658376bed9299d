/*
 * Serves as the base for datagram handlers, each of which names a packet id. checkAndRun reads a
 * fixed header: 16 id bytes, an 8-byte pid, a 256-byte key and a 4-byte content length. If the id,
 * pid and key all match, it passes the content to process on a new thread.
 */
package org.weltafen.aos.util.service.processors;

import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.weltafen.aos.util.service.UtilService;

public abstract class PacketProcessor {

	public abstract String display();

	public abstract BigInteger getPacketId();

	public byte[] getId() {
		// The id bytes are left-padded with zeros to 16, so a 4-byte value becomes 12 zero bytes
		// followed by its 4 bytes.
		return ArrayUtil.fit(getPacketId().toByteArray(), (byte) 0, 16, true);
	}

	public boolean checkAndRun(byte[] packet, DatagramSocket service, InetAddress address, int port,
			UtilService server) {
		// copyOfRange pads with zeros when the packet is shorter than the range, so it does not
		// throw here.
		byte[] type = Arrays.copyOfRange(packet, 0, 16);
		if (Arrays.equals(type, getId())) {
			Long pid = ByteBuffer.wrap(Arrays.copyOfRange(packet, 16, 24)).getLong();
			byte[] key = Arrays.copyOfRange(packet, 24, 280);
			if (Arrays.equals(key, server.getKey()) && pid.equals(server.getPid())) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						int length = ByteBuffer.wrap(Arrays.copyOfRange(packet, 280, 284)).getInt();
						// A negative length, or one running past the packet's end, is dropped so
						// that the copy stays inside the received bytes.
						if (length < 0 || length > packet.length - 284) {
							return;
						}
						process(key, Arrays.copyOfRange(packet, 284, 284 + length), length, service, address, port,
								server);
					}

				}, "Packet processor " + display()).start();
				// True is returned as soon as the thread starts, before process has run.
				return true;
			}
		}
		return false;
	}

	public abstract void process(byte[] packetKey, byte[] content, int contentlength, DatagramSocket service,
			InetAddress address, int port, UtilService server);

}
