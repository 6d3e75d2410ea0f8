package unnamed;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sign-in over HTTP polling (BOSH) against the stand-in, the connection type chosen first. */
public class HttpPollingSignInTest {

    @BeforeClass
    public static void start() throws Exception {
        RunningProgram.start();
        RunningProgram.installLanguage();
    }

    @Test
    public void signsInOverHttpPolling() throws Exception {
        // the connection type HTTP, as the sign-in form's connection settings set it
        AppState.getSettings().retryCount = 2;
        AppState.getConnection().setConnectionState(2);
        RunningProgram.signIn("alice", "alice123");
        SignInTest.assertRosterFromServer(2);
    }
}
