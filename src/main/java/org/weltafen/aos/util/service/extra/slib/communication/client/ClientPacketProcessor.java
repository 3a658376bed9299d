/*
 * Base for UDP packet handlers: checkAndRun matches a packet's 16-byte type id, service PID and
 * key against this handler and the client, then runs the subclass's process on its own thread.
 */
package org.weltafen.aos.util.service.extra.slib.communication.client;

import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.weltafen.aos.util.service.extra.slib.communication.SlibClient;
import org.weltafen.aos.util.service.extra.slib.util.ArrayUtil;

/**
 * 
 * SLIB server client processor
 *
 */
public abstract class ClientPacketProcessor {
	public abstract String display();

	public abstract BigInteger getPacketId();

	public byte[] getId() {
		return ArrayUtil.fit(getPacketId().toByteArray(), (byte) 0, 16, true);
	}

	public boolean checkAndRun(byte[] packet, DatagramSocket service, InetAddress address, int port,
			SlibClient client) {
		// Check packet type
		byte[] type = Arrays.copyOfRange(packet, 0, 16);
		// Bytes 0 to 15 hold the type; a packet meant for another handler returns false here.
		if (Arrays.equals(type, getId())) {
			// Check pid + key
			Long pid = ByteBuffer.wrap(Arrays.copyOfRange(packet, 16, 24)).getLong();
			byte[] key = Arrays.copyOfRange(packet, 24, 280);
			// Bytes 16 to 23 hold the PID and bytes 24 to 279 the 256-byte key; both must equal
			// the client's.
			if (Arrays.equals(key, client.getServiceKey()) && pid.equals(client.getServicePID())) {
				// Start processor
				new Thread(new Runnable() {

					@Override
					public void run() {
						// Read content
						int length = ByteBuffer.wrap(Arrays.copyOfRange(packet, 280, 284)).getInt();
						// The length must fit after the 284-byte header: a 300-byte packet allows
						// 0 to 16, and any other value drops the packet.
						if (length < 0 || length > packet.length - 284)
							return;

						// Process
						process(key, Arrays.copyOfRange(packet, 284, 284 + length), length, service, address, port,
								client);
					}

				}, "Packet processor " + display()).start();
				// Returns true at once, before the thread has processed the content.
				return true;
			}
		}

		return false;
	}

	public abstract void process(byte[] packetKey, byte[] content, int contentlength, DatagramSocket service,
			InetAddress address, int port, SlibClient client);

}
