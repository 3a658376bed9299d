package example;

import org.weltafen.aos.util.service.extra.slib.communication.SlibClient;
import org.weltafen.aos.util.service.extra.slib.communication.SlibPacket;

/**
 * Example client: connects to the SLib service of the info file (the argument, or
 * ~/.aos-service), calls the "echo" module and disconnects.
 */
public class EchoClient {

	public static void main(String[] args) throws Exception {
		SlibClient client = args.length > 0 ? new SlibClient(args[0]) : new SlibClient();
		client.connect();
		// The service sends the AOS address right after the connection
		while (client.getAOSAddress().equals("unknown"))
			Thread.sleep(10);
		System.out.println("AOS address: " + client.getAOSAddress());
		SlibPacket reply = client.sendPacketAwaitResponse(new SlibPacket("echo", "echo", "hello".getBytes()),
				"echo-reply");
		System.out.println("Reply: " + new String(reply.getContent()));
		client.disconnect();
	}

}
