/*
 * Pins NUMID's string-to-number encoding to fixed values for the packet names in use and checks
 * that decode inverts encode. It also checks that both directions throw IllegalArgumentException
 * on input outside the scheme.
 */
package org.weltafen.aos.util.service.extra.slib.math;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;
import org.weltafen.aos.util.service.extra.slib.communication.client.ClientAddressProcessor;

class Job15NumidTest {

	@Test
	void encodesThePacketIdsTheProcessorsUseAndDecodesThemBack() {
		assertEquals(new BigInteger("128212619"), NUMID.encode("ping"));
		assertEquals(new BigInteger("128272619"), NUMID.encode("pong"));
		assertEquals(new BigInteger("11524211726320216213115272626171532"), NUMID.encode("client-disconnect"));
		// Ties ClientAddressProcessor's packet id to the encoding of its name, so changing either
		// side alone fails here.
		assertEquals(NUMID.encode("client-address"), new ClientAddressProcessor().getPacketId());
		// Digits and hyphens survive the round trip along with lowercase letters.
		assertEquals("slib-clientmanager-09", NUMID.decode(NUMID.encode("slib-clientmanager-09")));
	}

	@Test
	void refusesCharactersAndNumbersOutsideTheScheme() {
		// An uppercase letter and a space are both outside the encodable characters.
		assertThrows(IllegalArgumentException.class, () -> NUMID.encode("Ping"));
		assertThrows(IllegalArgumentException.class, () -> NUMID.encode("a b"));
		// Decode rejects numbers that do not map back onto the scheme. These two fixed values are
		// cases of that.
		assertThrows(IllegalArgumentException.class, () -> NUMID.decode(new BigInteger("199")));
		assertThrows(IllegalArgumentException.class, () -> NUMID.decode(new BigInteger("1282")));
	}

}
