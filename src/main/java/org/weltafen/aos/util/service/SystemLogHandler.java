/*
 * Receives service log messages at four levels, each with its UtilService; registerLogHandler
 * refuses a second handler with an id already present.
 */
package org.weltafen.aos.util.service;

public interface SystemLogHandler {
	public String id();

	public void error(String msg, UtilService ser);

	public void warn(String msg, UtilService ser);

	public void info(String msg, UtilService ser);

	public void normal(String msg, UtilService ser);
}
