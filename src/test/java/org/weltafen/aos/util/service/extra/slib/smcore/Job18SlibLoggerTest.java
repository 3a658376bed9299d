/*
 * Redirects System.out and System.err into in-memory buffers, logs at every SlibLogger level, and
 * then switches on debug and verbose through the slibDebug and slibVerbose system properties.
 * Afterwards it checks which stream each line reached and which lines were dropped. The order
 * matters: the first debug and verbose calls run while both flags are unset.
 */
package org.weltafen.aos.util.service.extra.slib.smcore;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class Job18SlibLoggerTest {

	@Test
	void writesErrorsToStandardErrorAndDebugAndVerboseOnlyWhenTurnedOn() {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
		// Autoflush pushes each println into the buffer before the assertions read it.
		System.setOut(new PrintStream(outBytes, true));
		System.setErr(new PrintStream(errBytes, true));
		try {
			SlibLogger.error("broken", "SERVICE");
			SlibLogger.info("started", "SLIB");
			SlibLogger.debug("hidden", "CLIENT");
			SlibLogger.verbose("hidden", "CLIENT");
			// Set only after the "hidden" calls, so the logger must read the flags on each call
			// for the later lines to appear.
			System.setProperty("slibDebug", "true");
			System.setProperty("slibVerbose", "true");
			SlibLogger.debug("packet", "Echo SLib Processor");
			SlibLogger.verbose("compare", "CLIENT");
		} finally {
			System.clearProperty("slibDebug");
			System.clearProperty("slibVerbose");
			System.setOut(out);
			System.setErr(err);
		}
		assertTrue(errBytes.toString().contains("[ERROR] [SERVICE] broken"));
		assertFalse(outBytes.toString().contains("broken"));
		assertTrue(outBytes.toString().contains("[INFO] [SLIB] started"));
		assertFalse(outBytes.toString().contains("hidden"));
		assertTrue(outBytes.toString().contains("[DEBUG] [Echo SLib Processor] packet"));
		assertTrue(outBytes.toString().contains("[VERBOSE] [CLIENT] compare"));
	}

}
