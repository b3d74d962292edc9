import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class SendScoreTest {
	Phone phone;
	HttpServer server;

	@After
	public void end() throws Exception {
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
}
