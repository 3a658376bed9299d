package org.weltafen.aos.util.service.extra.slib.processors;

import java.math.BigInteger;

import org.weltafen.aos.util.service.ServiceModule;
import org.weltafen.aos.util.service.extra.slib.communication.SlibClient;
import org.weltafen.aos.util.service.extra.slib.communication.SlibPacket;
import org.weltafen.aos.util.service.extra.slib.communication.SlibUtilService;
import org.weltafen.aos.util.service.extra.slib.smcore.SlibModule;

/**
 * 
 * Abstract class that all processors must extend
 *
 */

public abstract class ServicePacketProcessor<T extends ServiceModule & SlibModule> {

	/**
	 * The packet's NUMID
	 */
	BigInteger packetInt = BigInteger.ZERO;
	
	/**
	 * The module instance
	 */
	T module;

	/**
	 * Subclasses need a public no-argument constructor of their own so the registry can
	 * instantiate them. The module and packetInt fields are filled in only when the processor is
	 * registered on a root SlibProcessor. Registration fails with IllegalArgumentException if
	 * NUMID cannot encode packetID().
	 */
	protected ServicePacketProcessor() {
	}

	/**
	 * Processor's internal ID
	 * 
	 * @return String that contains the processor's internal ID
	 */
	public abstract String processorID();

	/**
	 * Packet ID
	 * 
	 * @return String that contains the packet's ID
	 */
	public abstract String packetID();

	/**
	 * Determines whether the processor will register itself to the SlibProcessor or
	 * not
	 * 
	 * @return boolean that defines if the processor will auto-register
	 */
	public abstract boolean autoRegister();

	/**
	 * Creates a SlibPacket with the given id and content
	 * 
	 * @param id      Packet id
	 * @param content Packet content
	 * 
	 * @return New SlibPacket instance
	 */
	public SlibPacket createPacket(String id, byte[] content) {
		return new SlibPacket(id, content);
	}

	/**
	 * Processes the packet, the packet processor will launch the receivers
	 * 
	 * @param packetKey Ignore this variable
	 * 
	 * @param packet An instance of SlibPacket of the packet, you can use it to get the length and the content of the packet
	 * 
	 * @param client An instance of SlibClient, you can use it to get user data and work directly with the user
	 * 
	 * @param service An instance of SlibUtilService, work directly with the UtilService
	 * 
	 * @param module Instance of the module
	 */
	public abstract void processPacket(byte[] packetKey, SlibPacket packet, SlibClient client, SlibUtilService service,
			T module);

}
