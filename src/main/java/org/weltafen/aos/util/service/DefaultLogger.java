/*
 * Fallback log handler registered by main: errors and warnings are printed to standard error
 * without a prefix, while info and normal messages are dropped.
 */
package org.weltafen.aos.util.service;

public class DefaultLogger implements SystemLogHandler {

	@Override
	public void error(String msg, UtilService ser) {
		System.err.println(msg);
	}

	@Override
	public void warn(String msg, UtilService ser) {
		System.err.println(msg);
	}

	@Override
	public void info(String msg, UtilService ser) {
	}

	@Override
	public void normal(String msg, UtilService ser) {
	}

	@Override
	public String id() {
		return "Default";
	}

}
