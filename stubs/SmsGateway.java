/*
 * Stand-in for the operator's SOAP SMS gateway (an ASP.NET .asmx web service),
 * which can't be reached from here. It is not the operator's code.
 *
 * Start: java stubs/SmsGateway.java USERNAME PASSWORD [PORT]
 * It listens on 127.0.0.1:PORT (8091 by default) at /vasp/Service.asmx, takes a
 * SOAP 1.1 wsCpMt request (User, Password, ServiceID, ReceiverID, Content),
 * "delivers" the SMS by printing one line per message, and answers a
 * wsCpMtResult: 1 on success, 0 for wrong credentials or a missing receiver
 * or text.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class SmsGateway {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: java stubs/SmsGateway.java USERNAME PASSWORD [PORT]");
			System.exit(2);
		}
		String username = args[0];
		String password = args[1];
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 8091;

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/vasp/Service.asmx", exchange -> {
			String result;
			int status = 200;
			try {
				Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(exchange.getRequestBody());
				String receiver = field(request, "ReceiverID");
				String content = field(request, "Content");
				if (!username.equals(field(request, "User")) || !password.equals(field(request, "Password"))) {
					System.err.println("Refused: wrong username or password");
					result = "0";
				} else if (receiver.isEmpty() || content.isEmpty()) {
					System.err.println("Refused: no receiver or no text");
					result = "0";
				} else {
					System.out.println("SMS to " + receiver + " from " + field(request, "ServiceID") + ": " + content);
					result = "1";
				}
			} catch (Exception e) {
				System.err.println("Bad request: " + e);
				status = 400;
				result = "0";
			}
			answer(exchange, status, result);
		});
		server.start();
		System.out.println("SMS gateway stand-in on http://127.0.0.1:" + port + "/vasp/Service.asmx");
	}

	private static String field(Document request, String name) {
		var nodes = request.getElementsByTagName(name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	private static void answer(HttpExchange exchange, int status, String result) throws java.io.IOException {
		byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<wsCpMtResponse xmlns=\"http://tempuri.org/\"><wsCpMtResult>" + result
				+ "</wsCpMtResult></wsCpMtResponse></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
