/*
 * Runs the operator window, Main launched with "init", against StandIn's CLM and card. Each test
 * checks both what the window shows and the state it leaves on the token and at the CLM. Card jobs
 * follow one pattern: log in as operator, attach a spinner listener, click the job's button, and
 * wait until the spinner hides. The token is then examined through EtugramContext's session and
 * the CLM through direct requests. The default code "12345" is checked by a user login, then a
 * logout, then a security officer login with session.login(false, ...).
 */
package tr.lormelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.Session;

import java.security.interfaces.RSAPublicKey;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.Node;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.PasswordField;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import tr.lormelix.clm.request.CardRequest;
import tr.lormelix.clm.request.GetHardTokenRequestDTO;
import tr.lormelix.clm.response.CLMResponse;
import tr.lormelix.clm.response.Result;
import tr.lormelix.smartcard.CheckCardStatus;
import tr.lormelix.smartcard.EtugramContext;
import tr.lormelix.utils.SecurityUtil;

/** The operator's window (Main "init"): card detection and login, wipe, initialization. */
class CardInitializationTest extends FxRobot {

    @BeforeAll
    static void startClm() throws Exception {
        StandIn.startClm();
    }

    @AfterEach
    void closeWindow() throws Exception {
        FxToolkit.cleanupStages();
    }

    /** The card shows as connected with its model; a wrong password stays on the login pane, with the CLM's answer. */
    @Test
    void detectsCardAndLogsOperatorIn() throws Exception {
        StandIn.insertCard("akis");
        openWindow();
        assertEquals("AKIS", lookup("#lblCardModel").queryAs(Labeled.class).getText());
        logIn("wrong");
        // The alert carries the CLM's error text for the wrong password, and ENTER closes it
        // before the panes are checked.
        assertEquals("Wrong login or password", lookup(".dialog-pane").queryAs(DialogPane.class).getContentText());
        push(KeyCode.ENTER);
        assertTrue(visible("#paneOpLogin"));
        assertFalse(visible("#paneCardOp"));
        // the alert takes the window's key presses with it: the field is cleared directly
        interact(lookup("#txtOpPassword").queryAs(PasswordField.class)::clear);
        clickOn("#txtOpPassword").write("operator123");
        clickOn("#btnOpLogin");
        assertTrue(visible("#paneCardOp"));
        assertFalse(visible("#paneOpLogin"));
    }

    /** A wiped card has no certificate or key, no CLM registration, and the default PIN and PUK. */
    @Test
    void wipesCard() throws Exception {
        StandIn.activatedCard("10000000146");
        // Giving the card codes other than the defaults before the window opens makes the wipe's
        // reset back to 12345 observable.
        registerCodes("2468", "135790");
        openWindow();
        logIn("operator123");
        // The listener must exist before the click. Otherwise the spinner could show and hide
        // unseen, and done would stay false.
        AtomicBoolean done = whenWorkEnds();
        clickOn("#btnCardWipe");
        StandIn.waitFor(() -> lookup(".dialog-pane .password-field").tryQuery().isPresent());
        // The wipe dialog's password field takes the current PIN, 2468, set by registerCodes.
        clickOn(".dialog-pane .password-field").write("2468");
        clickOn("Tamam");
        StandIn.waitFor(done::get);

        Session session = EtugramContext.getPkcs11Session();
        assertEquals(0, SecurityUtil.findX509Certs(session).length);
        // After the wipe, no private key is found, reading the public key throws, and the CLM no
        // longer knows the token's serial.
        assertNull(SecurityUtil.getRSAPrivateKey(null));
        assertThrows(Exception.class, SecurityUtil::getPublicKey);
        assertEquals("HardToken not found", hardToken().getError());
        // In session.login, true is the user role and false the security officer. 12345 must now
        // work in both roles.
        SecurityUtil.loginSession(session, "12345".toCharArray(), true);
        session.logout();
        session.login(false, "12345".toCharArray());
    }

    /** An initialized SafeSign card has a key pair and random PIN and PUK, held by the CLM. */
    @Test
    void initializesCard() throws Exception {
        StandIn.insertCard("safesign");
        openWindow();
        logIn("operator123");
        AtomicBoolean done = whenWorkEnds();
        clickOn("#btnCardInit");
        StandIn.waitFor(done::get);

        String pin = hardToken().getDefaultPIN();
        String puk = registration().getPuk();
        assertTrue(pin.matches("\\d{4}"), pin);
        assertTrue(puk.matches("\\d{6}"), puk);
        Session session = EtugramContext.getPkcs11Session();
        // The user login comes first because the private key, created as private, is only visible
        // to a logged-in session.
        SecurityUtil.loginSession(session, pin.toCharArray(), true);
        assertEquals(2048, ((RSAPublicKey) SecurityUtil.getPublicKey()).getModulus().bitLength());
        assertNotNull(SecurityUtil.getRSAPrivateKey(null));
        session.logout();
        session.login(false, puk.toCharArray());
    }

    /** When the CLM does not register an initialized card, the work ends with the reason, and the card has its default PIN and PUK again. */
    @Test
    void unregisteredCardGetsDefaultsBack() throws Exception {
        StandIn.insertCard("akis");
        openWindow();
        logIn("operator123");
        // Stopping the CLM makes registration fail. The finally block restarts it so later tests,
        // which share it, find it running.
        StandIn.clm.stop();
        try {
            AtomicBoolean done = whenWorkEnds();
            clickOn("#btnCardInit");
            StandIn.waitFor(done::get);
            // Even on failure the job ends, so the spinner hides, and the alert's text begins with
            // the registration-failure message.
            assertTrue(lookup(".dialog-pane").queryAs(DialogPane.class).getContentText().startsWith("Kart Kaydedilemedi"));
        } finally {
            StandIn.startClm();
        }
        Session session = EtugramContext.getPkcs11Session();
        SecurityUtil.loginSession(session, "12345".toCharArray(), true);
        session.logout();
        session.login(false, "12345".toCharArray());
    }

    private void openWindow() throws Exception {
        FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(Main.class, "init");
        // Detection runs in the background, so the wait polls the status label. waitForFxEvents
        // then lets pending FX updates land before other labels are read.
        StandIn.waitFor(() -> "Connected".equals(lookup("#lblCardStatus").queryAs(Labeled.class).getText()));
        WaitForAsyncUtils.waitForFxEvents();
    }

    private void logIn(String password) {
        clickOn("#txtOpLogin").write("operator@clm.example");
        clickOn("#txtOpPassword").write(password);
        clickOn("#btnOpLogin");
    }

    private boolean visible(String id) {
        return lookup(id).query().isVisible();
    }

    /** True once the progress spinner, shown while a card job runs, is hidden again. */
    private AtomicBoolean whenWorkEnds() {
        AtomicBoolean done = new AtomicBoolean();
        Node spinner = lookup("#spinnerProgress").query();
        // Each visibility change stores its inverse. done becomes true when the spinner hides, and
        // false again if it reappears.
        spinner.visibleProperty().addListener((property, was, now) -> done.set(!now));
        return done;
    }

    /** The card given new PIN and PUK, registered so at the CLM; the context left clean. */
    private static void registerCodes(String pin, String puk) throws Exception {
        // Detection is run directly so that EtugramContext holds the token and an open session
        // before the default-code login and the changes to both codes.
        new CheckCardStatus().checkCardStatus();
        SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), "12345".toCharArray(), true);
        SecurityUtil.changePIN("12345", pin, EtugramContext.getPkcs11Session());
        SecurityUtil.changePuk("12345", puk);
        CardRequest card = new CardRequest();
        card.setHardTokenSN(EtugramContext.getHardTokenSN().trim());
        card.setPin(pin);
        card.setPuk(puk);
        StandIn.clmClient().fetchDataFromApi("/registercard", "POST", card);
        // Closing the sessions and resetting the context lets the window start its own detection
        // from an empty context.
        EtugramContext.getToken().closeAllSessions();
        StandIn.resetContext();
    }

    /**
     * Asks the CLM about the token whose serial the window's detection left in EtugramContext.
     */
    private static Result hardToken() throws Exception {
        GetHardTokenRequestDTO request = new GetHardTokenRequestDTO();
        request.setHardTokenSN(EtugramContext.getHardTokenSN().trim());
        return ((CLMResponse) StandIn.clmClient().fetchDataFromApi("/gethardtoken", "POST", request)).getResult();
    }

    private static Result registration() throws Exception {
        CardRequest request = new CardRequest();
        request.setHardTokenSN(EtugramContext.getHardTokenSN().trim());
        return ((CLMResponse) StandIn.clmClient().fetchDataFromApi("/check_registercard", "POST", request)).getResult();
    }
}
