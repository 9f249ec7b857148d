/*
 * Stand-in for the SMS/email message gateway behind Utils.sendMsg: an HTTP server
 * that prints each message it receives instead of sending it.
 * Usage: MsgGateway [port], default 8090.
 */
package com.youku.shark.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class MsgGateway implements HttpHandler {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new MsgGateway());
		server.start();
		System.out.println("msg gateway listening on http://127.0.0.1:" + port + "/msg");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			body.write(buf, 0, n);
		}
		Map<String, String> msg = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				msg.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		System.out.println(("1".equals(msg.get("type")) ? "SMS" : "EMAIL") + " to " + msg.get("receiver") + " | "
				+ msg.get("title") + " | " + msg.get("content"));
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}

}
