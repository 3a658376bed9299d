/*
 * Answers each "echo" packet sent to the echo module with an "echo-reply" packet whose content is
 * the request text prefixed with "echo: ". Registration is automatic because autoRegister returns
 * true.
 */
package example;

import org.weltafen.aos.util.service.extra.slib.communication.SlibClient;
import org.weltafen.aos.util.service.extra.slib.communication.SlibPacket;
import org.weltafen.aos.util.service.extra.slib.communication.SlibUtilService;
import org.weltafen.aos.util.service.extra.slib.processors.ServicePacketProcessor;

/**
 * Replies to packet "echo" with packet "echo-reply"
 */
public class EchoProcessor extends ServicePacketProcessor<EchoModule> {

	@Override
	public String processorID() {
		return "echo";
	}

	@Override
	public String packetID() {
		return "echo";
	}

	@Override
	public boolean autoRegister() {
		return true;
	}

	@Override
	public void processPacket(byte[] packetKey, SlibPacket packet, SlibClient client, SlibUtilService service,
			EchoModule module) {
		// The content is decoded and re-encoded with the platform charset, so a request "hello"
		// comes back as "echo: hello".
		packet.sendReply(createPacket("echo-reply", ("echo: " + new String(packet.getContent())).getBytes()));
	}

}
