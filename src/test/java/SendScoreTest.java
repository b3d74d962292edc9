/*
 * Checks sending the top high score: with an HTTP server on port 8080 that answers the post, the
 * success screen appears; with no server there, the failure screen; and a server's answer with
 * non-ASCII letters reaches the canvas's result decoded as UTF-8. send() marks the top record as a
 * player's so that the scores menu offers to send it.
 */
import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SendScoreTest {
	Phone phone;
	HttpServer server;

	@After
	public void end() throws Exception {
		// Stopping the server first frees port 8080 for the next test.
		if (server != null)
			server.stop(0);
		if (phone != null)
			phone.quit();
	}

	/** The high scores, with a player's record on top, asked to send it. */
	void send() throws Exception {
		phone = Phone.toMainMenu();
		((String[]) phone.menu("recordNames"))[0] = "JOHN DOE";
		((boolean[]) phone.menu("recordHuman"))[0] = true;
		phone.open(2);
		phone.awaitMenu("scoresMenu");
		// SOFT1 on the scores menu opens the send question, and SOFT1 again answers yes.
		phone.press(Phone.SOFT1);
		phone.awaitMenu("sendQuestionTxt");
		phone.press(Phone.SOFT1);
	}

	@Test
	public void topScoreSentToTheServerShowsSuccess() throws Exception {
		server = ScoreServer.start(8080);
		send();
		phone.awaitMenu("sendSuccesTxt");
	}

	@Test
	public void unreachableServerShowsFailure() throws Exception {
		send();
		phone.awaitMenu("sendFailedTxt");
	}

	@Test
	public void serversAnswerIsReadAsUtf8() throws Exception {
		// An answer starting with ERR leads to the failure screen; the two Polish letters each
		// take two bytes in UTF-8, so a byte-by-byte read would garble them.
		final String answer = "ERR/B\u0142\u0119dne zapytanie.";
		server = HttpServer.create(new InetSocketAddress(8080), 0);
		server.createContext("/gamma/req", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				byte[] bytes = answer.getBytes("UTF-8");
				// The response length is counted in bytes, not in characters.
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
		send();
		phone.awaitMenu("sendFailedTxt");
		assertEquals(answer, Phone.field(phone.get("MainCanvas", "canvas"), "result"));
	}
}
