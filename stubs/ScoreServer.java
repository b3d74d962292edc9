/*
 * Stand-in for the game's score server, which can't be had: takes the posts that HTTPConnection
 * sends to /gamma/req, MAXX/R/<name>/<game>/<score> with spaces sent as '_', prints each score it
 * is sent, answers a well-formed post with "INF/Wynik zostal wprowadzony." and any other with an error.
 * java -cp target/SaveTheSheriff-stubs.jar ScoreServer [port], 8080 by default.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {
	public static HttpServer start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/gamma/req", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (int b; (b = in.read()) != -1;)
					body.write(b);
				String[] parts = body.toString("UTF-8").split("/");
				String answer;
				int status = 200;
				if (parts.length == 5 && parts[0].equals("MAXX") && parts[1].equals("R") && parts[4].matches("[0-9]+")) {
					System.out.println("score: " + parts[2].replace('_', ' ') + " " + parts[4] + " (" + parts[3] + ")");
					answer = "INF/Wynik zostal wprowadzony.";
				} else {
					status = 400;
					answer = "ERR/Bledne zapytanie.";
				}
				byte[] bytes = answer.getBytes("UTF-8");
				exchange.sendResponseHeaders(status, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		start(port);
		System.out.println("score server on port " + port);
	}
}
