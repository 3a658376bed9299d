package org.weltafen.aos.util.service.extra.slib.smcore;

/**
 * Marks a ServiceModule as a SLib module, whose packet processors ProcessorRegistry finds.
 */
public interface SlibModule {
}
