package org.weltafen.aos.util.service.extra.slib.smcore;

/**
 * SLib log lines, each with its channel (such as "CLIENT", "SERVICE", "SLIB" or a processor's
 * display name). Errors go to standard error, the rest to standard output. Debug and verbose lines
 * are written for every packet, so they are only written with -DslibDebug=true and
 * -DslibVerbose=true.
 */
public class SlibLogger {

	public static void error(String message, String channel) {
		System.err.println(line("ERROR", message, channel));
	}

	public static void info(String message, String channel) {
		System.out.println(line("INFO", message, channel));
	}

	public static void debug(String message, String channel) {
		if (Boolean.getBoolean("slibDebug"))
			System.out.println(line("DEBUG", message, channel));
	}

	public static void verbose(String message, String channel) {
		if (Boolean.getBoolean("slibVerbose"))
			System.out.println(line("VERBOSE", message, channel));
	}

	static String line(String level, String message, String channel) {
		return "[" + level + "] [" + channel + "] " + message;
	}

}
