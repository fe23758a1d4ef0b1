package fr.aldalio.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.aldalio.app.TestServer;
import fr.aldalio.app.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J25-J30: the account's lists, each reached from the account dashboard. */
@RunWith(RobolectricTestRunner.class)
public class AccountListsJobsTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        TestServer.ensureStarted();
    }

    /** Logs in from the account tab with email and password; the dashboard is on screen after. */
    private void login(String email, String password) {
        host = new Host().launch();
        host.back();
        host.menu("Compte");
        host.tap("tv_login_choice_email");
        host.type("edt_login_email", email);
        host.type("edt_login_password", password);
        host.tap("fl_login_connexion");
    }

    @Test
    public void debug() {
        login("jean.dupont@mail.example", "dupont75");
        for (String row : new String[]{"fl_compte_bons", "fl_compte_derniers_achats", "fl_compte_commandes", "fl_compte_resas", "fl_compte_dlc", "fl_compte_envies"}) {
            host.tap(row);
            System.out.println(host.describe());
            host.back();
        }
    }
}
