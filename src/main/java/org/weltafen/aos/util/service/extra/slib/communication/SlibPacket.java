/*
 * Holds one protocol message: a numeric id, content bytes, the key and pid that go with it, and
 * reply routing once it has been received. NUMID turns string ids into BigIntegers. The
 * constructors that take a module and a packet id nest an inner message in the content, as a
 * 16-byte packet id, a 4-byte length and the inner content, and send it under the module id.
 * toArray() serializes through SlibPBufBuilder, and sendReply() answers a received packet over the
 * socket it came in on.
 */
package org.weltafen.aos.util.service.extra.slib.communication;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.weltafen.aos.util.service.extra.slib.math.NUMID;
import org.weltafen.aos.util.service.extra.slib.smcore.SlibLogger;
import org.weltafen.aos.util.service.extra.slib.smcore.SlibManager;
import org.weltafen.aos.util.service.extra.slib.util.ArrayUtil;

public class SlibPacket {

	/**
	 * Set by SlibUtilService.run(); from then on, packets built through the id constructors take
	 * the service's key and pid at construction instead of a client's at send time.
	 */
	protected static boolean fromServer = false;

	byte[] key;
	long pid;

	/**
	 * volatile so a waiter thread's write is seen by the polling loop in
	 * SlibClient.sendPacketAwaitResponse.
	 */
	volatile BigInteger id = null;
	byte[] content;

	String logch = "";

	/**
	 * Only packets marked received, by createReceivedPacket or by a reply awaited in SlibClient,
	 * may call sendReply.
	 */
	boolean received = false;
	DatagramSocket internalservice;
	int replyport;

	InetAddress replyaddress;

	protected SlibPacket() {
	}

	public InetAddress getReplyAddress() {
		return replyaddress;
	}

	public int getReplyPort() {
		return replyport;
	}

	public long getPID() {
		return pid;
	}

	public SlibPacket(String id, byte[] content) {
		this(NUMID.encode(id), content);
	}

	public SlibPacket(BigInteger id, byte[] content) {
		this.id = id;
		this.content = content;

		// Set authentication token
		if (fromServer) {
			key = SlibManager.getService().getKey();
			pid = SlibManager.getService().getPid();
		}
	}

	public SlibPacket(String moduleId, String packetId, byte[] content) {
		this(moduleId, NUMID.encode(packetId), content);
	}

	public SlibPacket(BigInteger moduleId, String packetId, byte[] content) {
		this(moduleId, NUMID.encode(packetId), content);
	}

	public SlibPacket(String moduleId, BigInteger packetId, byte[] content) {
		this(NUMID.encode(moduleId), packetId, content);
	}

	/**
	 * Example: 3 bytes of content give a 23-byte outer content (16 id + 4 length + 3).
	 */
	public SlibPacket(BigInteger moduleId, BigInteger packetId, byte[] content) {
		this(moduleId, ByteBuffer.allocate(20 + content.length)
				.put(ArrayUtil.fit(packetId.toByteArray(), (byte) 0, 16, true))
				.putInt(content.length).put(content).array());
	}

	public byte[] toArray() {
		return SlibPBufBuilder.buildBuffer(key, pid, this.getId().toByteArray(), content);
	}

	public String getIdString() {
		return NUMID.decode(id);
	}

	public int getContentLength() {
		return getContent().length;
	}

	public BigInteger getId() {
		return id;
	}

	public byte[] getContent() {
		return content;
	}

	public byte[] getKey() {
		return key;
	}

	/**
	 * Replies with the given packet's own key and pid, not this packet's; send errors are logged
	 * with their stack trace rather than thrown.
	 */
	public void sendReply(SlibPacket packet) {
		if (received) {
			byte[] buffer = SlibPBufBuilder.buildBuffer(packet.key, packet.pid, packet.getId().toByteArray(),
					packet.content);

			DatagramPacket data = new DatagramPacket(buffer, buffer.length, replyaddress, replyport);
			try {
				internalservice.send(data);
				SlibLogger.debug("Replied with packet: " + packet.getId().toString() + ", content length: "
						+ packet.getContentLength(), logch);
			} catch (IOException e) {
				StringWriter writer = new StringWriter();
				PrintWriter w = new PrintWriter(writer);
				e.printStackTrace(w);
				SlibLogger.error(writer.toString(), logch);
				w.close();
			}
		} else {
			throw new UnsupportedOperationException("Cannot reply to non-received packet");
		}
	}

}
