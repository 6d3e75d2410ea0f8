package unnamed;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Sign-in over HTTP polling (BOSH) against the stand-in, the connection type chosen first; a message over it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HttpPollingSignInTest {

    @BeforeClass
    public static void start() throws Exception {
        RunningProgram.start();
        // This class has no language-choice step, so a pack is installed before signing in.
        RunningProgram.installLanguage();
    }

    @Test
    public void a_signsInOverHttpPolling() throws Exception {
        // the connection type HTTP, as the sign-in form's connection settings set it
        AppState.getSettings().retryCount = 2;
        // Set before sign-in, so the sign-in takes the HTTP route.
        AppState.getConnection().setConnectionState(2);
        RunningProgram.signIn("alice", "alice123");
        SignInTest.assertRosterFromServer(2);
    }

    @Test
    public void b_aMessageKeepsItsBodyInsideTheRepliesBody() throws Exception {
        Peer bob = new Peer("bob", "bob123");
        bob.send("<message type='chat' to='alice@chatapp.example'><body>Over HTTP</body></message>");
        RunningProgram.waitFor(() -> ChatRoomManager.getItemText(AppState.findContact("bob@chatapp.example")).contains("Over HTTP"));
        // Bob's client is closed here, since nothing after this test uses it.
        bob.close();
    }
}
