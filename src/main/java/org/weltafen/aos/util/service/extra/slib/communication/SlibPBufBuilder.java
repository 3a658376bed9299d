/*
 * Frames one datagram as a 16-byte id, 8-byte pid, key, 4-byte content length, then the content;
 * the 284-byte header is sized for a 256-byte key.
 */
package org.weltafen.aos.util.service.extra.slib.communication;

import java.nio.ByteBuffer;

import org.weltafen.aos.util.service.extra.slib.util.ArrayUtil;

public class SlibPBufBuilder {

	public static byte[] buildBuffer(byte[] key, long pid, byte[] id, byte[] content) {
		return ByteBuffer.allocate(284 + content.length)
				.put(ArrayUtil.fit(id, (byte) 0, 16, true)).putLong(pid).put(key)
				.putInt(content.length).put(content).array();
	}

}
