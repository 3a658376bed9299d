/*
 * Acts as one module's packet processor inside a UtilService, holding that module's
 * ServicePacketProcessors and handing each incoming packet to the first one whose packetInt equals
 * the packet's leading 16-byte id. The constructor settles a numeric id, refuses to start if
 * another processor with a different display name already owns that id, and then registers itself
 * with the service. Sub-processors are told apart by their NUMID-encoded processorID, so two ids
 * that encode to the same number count as duplicates.
 */
package org.weltafen.aos.util.service.extra.slib.processors;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.weltafen.aos.util.service.ServiceModule;
import org.weltafen.aos.util.service.UtilService;
import org.weltafen.aos.util.service.extra.slib.communication.SlibClient;
import org.weltafen.aos.util.service.extra.slib.communication.SlibPacket;
import org.weltafen.aos.util.service.extra.slib.communication.SlibUtilService;
import org.weltafen.aos.util.service.extra.slib.math.NUMID;
import org.weltafen.aos.util.service.extra.slib.smcore.SlibLogger;
import org.weltafen.aos.util.service.extra.slib.smcore.SlibManager;
import org.weltafen.aos.util.service.extra.slib.smcore.SlibModule;
import org.weltafen.aos.util.service.processors.PacketProcessor;

/**
 * 
 * SLib Processor
 *
 */
class SlibProcessor<T extends ServiceModule & SlibModule> extends PacketProcessor {

	/**
	 * The processor's NUMID
	 */
	BigInteger id = BigInteger.valueOf(-1);
	
	/**
	 * The processor's display name
	 */
	String displayName = "";

	/**
	 * The module instance
	 */
	T module;
	
	/**
	 * The UtilService instance
	 */
	UtilService service;
	
	ArrayList<ServicePacketProcessor<T>> processors = new ArrayList<ServicePacketProcessor<T>>();

	SlibProcessor(T module, UtilService service) {
		this.service = service;
		displayName = module.id() + " SLib Processor";
		// Upper-cases only the first character, e.g. "chat SLib Processor" becomes "Chat SLib
		// Processor".
		displayName = displayName.substring(0, 1).toUpperCase() + displayName.substring(1);

		this.module = module;
		
		id = NUMID.encode(module.id());
		// If a processor with the same display name is already registered, its id replaces the
		// encoded module id, so the collision check below ignores it.
		for (PacketProcessor processor : service.getProcessors()) {
			if (this.display().equals(processor.display())) {
				this.id = processor.getPacketId();
				break;
			}
		}

		// Runs after the id is final; any other display name with the same id aborts construction,
		// so the processor is never registered.
		for (PacketProcessor processor : service.getProcessors()) {
			if (this.id.equals(processor.getPacketId()) && !displayName.equals(processor.display())) {
				throw new RuntimeException(
						"Could not register packet processor " + displayName + ", one with the same numeric id was detected, the server should not be run!");
			}
		}

		// Registration happens inside the constructor, so every successful construction adds this
		// instance to the service.
		service.registerProcessor(this);
	}
	public boolean hasSlibProcessor(String id) {
		return processors.stream().anyMatch(t -> NUMID.encode(t.processorID()).equals(NUMID.encode(id)));
	}
	
	public ServicePacketProcessor<T> getSlibProcessor(String id) {
		// get() throws NoSuchElementException when nothing matches; hasSlibProcessor should be
		// checked first, as removeSlibProcessor does.
		return processors.stream().filter(t -> NUMID.encode(t.processorID()).equals(NUMID.encode(id))).findFirst().get();
	}
	
	@SuppressWarnings("unchecked")
	public ServicePacketProcessor<T>[] getSlibProcessors() {
		return processors.toArray((ServicePacketProcessor<T>[]) Array.newInstance(ServicePacketProcessor.class, 0));
	}
	
	public void registerSlibProcessor(ServicePacketProcessor<T> processor) {
		if(!hasSlibProcessor(processor.processorID())) {
			// Both module and packetInt are set before the processor joins the list, so process
			// never compares against an unset packetInt.
			processor.module = this.module;
			
			try {
				processor.packetInt = NUMID.encode(processor.packetID());
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("Could not register packet processor: '" + processor.processorID() + "', the packet id is invalid", e);
			}
			SlibLogger.info("Registering packet processor " + processor.processorID() + ", processor packet id: " + processor.packetInt.toString(), displayName);
			processors.add(processor);
		}else {
			throw new IllegalArgumentException("Processor already registered");
		}
	}
	
	public void removeSlibProcessor(ServicePacketProcessor<T> processor) {
		if(hasSlibProcessor(processor.processorID())) {
			SlibLogger.info("Removing packet processor " + processor.processorID() + ", processor packet id: " + processor.packetInt.toString(), displayName);
			// Removes the registered instance whose encoded ID matches, which may be a different
			// object from the argument.
			processors.remove(getSlibProcessor(processor.processorID()));
		}else {
			throw new IllegalArgumentException("Processor not registered");
		}
	}

	@Override
	public String display() {
		return displayName;
	}

	@Override
	public BigInteger getPacketId() {
		return id;
	}

	@Override
	public void process(byte[] packetKey, byte[] content, int contentlength, DatagramSocket socket, InetAddress address,
			int port, UtilService server) {
		// Falls back to the manager's service when the caller's server is not a SlibUtilService.
		SlibUtilService service = null;
		if (server instanceof SlibUtilService)
			service = (SlibUtilService) server;
		else
			service = SlibManager.getService();
		
		// Layout is 16 id bytes, a 4-byte big-endian length, then the payload; anything shorter
		// than 20 bytes is dropped without a log.
		if (content.length >= 20) {
			// BigInteger reads the bytes as signed two's complement, so a set top bit gives a
			// negative id.
			BigInteger id = new BigInteger(Arrays.copyOfRange(content, 0, 16));
			int packetcontentlength = ByteBuffer.wrap(Arrays.copyOfRange(content, 16, 20)).getInt();
			// For a 30-byte content, a length of 10 takes bytes 20 to 29, while 11 exceeds the 10
			// bytes left and is rejected.
			if (packetcontentlength < 0 || packetcontentlength > content.length - 20) {
				SlibLogger.debug("Received packet with invalid content length: " + packetcontentlength, displayName);
				return;
			}

			SlibLogger.debug("Received packet with id: " + id.toString() + ", finding compatible processor...", displayName);

			// Only the first matching processor runs, because the loop returns after it.
			for (ServicePacketProcessor<T> processor : processors) {
				SlibLogger.verbose(
						"Comparing packet processor " + processor.processorID() + ", supported packet id: "
								+ processor.packetID() + " (" + processor.packetInt.toString() + ")",
						displayName);
				if (id.equals(processor.packetInt)) {
					SlibLogger.debug("Using packet processor " + processor.processorID() + " for packet: " + id.toString() + ", starting processor...", displayName);
					SlibPacket packet = SlibUtilService.createReceivedPacket(id,
							Arrays.copyOfRange(content, 20, 20 + packetcontentlength), address, port, displayName, socket);
					SlibClient client = service.getClient(address, port);
					processor.processPacket(packetKey, packet, client, service, module);
					// Post-processors run after processPacket returns, with the client fetched
					// again for the same address and port.
					service.dispatchPostProcessors(packet, service.getClient(address, port));
					return;
				} else
					SlibLogger.verbose("Processor is incompatible with the packet", displayName);
			}

		}
	}

}
