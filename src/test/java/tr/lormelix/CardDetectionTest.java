/*
 * Drives the card holder's window, Main launched without arguments, against StandIn's CLM and
 * card, and checks what detection shows for a blank card, a card carrying a certificate and no
 * card. Each test prepares the card before opening the window, then polls until the expected pane
 * or dialog appears. Stages are cleaned after every test, and the CLM runs once for the whole
 * class.
 */
package tr.lormelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.NodeQueryUtils;

import tr.lormelix.clm.CMService;
import tr.lormelix.clm.request.CardRequest;
import tr.lormelix.clm.request.GetHardTokenRequestDTO;
import tr.lormelix.clm.response.CLMResponse;
import tr.lormelix.smartcard.EtugramContext;
import tr.lormelix.utils.SecurityUtil;

// the no-card alert's OK restarts detection: that test runs last
@TestMethodOrder(MethodOrderer.MethodName.class)
class CardDetectionTest extends FxRobot {

    @BeforeAll
    static void clm() throws Exception {
        StandIn.startClm();
    }

    @AfterEach
    void close() throws Exception {
        FxToolkit.cleanupStages();
    }

    private void open() throws Exception {
        // The primary stage is registered first so that setupApplication starts Main on the stage
        // TestFX controls.
        FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(Main.class);
    }

    private boolean visible(String id) {
        // tryQuery is empty when no node matches, so a pane not yet in the scene counts as hidden
        // instead of throwing.
        return lookup(id).tryQuery().map(node -> node.isVisible()).orElse(false);
    }

    private String text(String id) {
        return lookup(id).queryAs(Label.class).getText();
    }

    /** A blank AKIS card gets its key pair, a random PIN and PUK on the card, and is registered with both. */
    @Test
    void blankCardIsInitializedAndRegistered() throws Exception {
        StandIn.insertCard("akis");
        open();
        StandIn.waitFor(() -> visible("#paneTC"));
        assertEquals("Bağlı", text("#lblCardStatus"));
        assertEquals("AKIS", text("#lblCardModel"));

        CMService clm = StandIn.clmClient();
        GetHardTokenRequestDTO token = new GetHardTokenRequestDTO();
        // PKCS#11 token info pads the serial number with spaces to a fixed length, so it is
        // trimmed before it is sent to the CLM.
        token.setHardTokenSN(EtugramContext.getHardTokenSN().trim());
        // The PIN comes from the CLM's /gethardtoken answer and the PUK from /check_registercard.
        // Both were set during the window's initialization of the blank card.
        String pin = ((CLMResponse) clm.fetchDataFromApi("/gethardtoken", "POST", token)).getResult().getDefaultPIN();
        CardRequest card = new CardRequest();
        card.setHardTokenSN(EtugramContext.getHardTokenSN().trim());
        String puk = ((CLMResponse) clm.fetchDataFromApi("/check_registercard", "POST", card)).getResult().getPuk();
        // For example, a PIN of 0417 and a PUK of 903215 match, while 417 fails the four-digit PIN
        // pattern.
        assertTrue(pin.matches("\\d{4}"), pin);
        assertTrue(puk.matches("\\d{6}"), puk);

        // A 2048-bit modulus has a bitLength of exactly 2048 only when its top bit is set, so a
        // shorter key fails here.
        assertEquals(2048, ((RSAPublicKey) SecurityUtil.getPublicKey()).getModulus().bitLength());
        // A logout precedes each login so that the PIN and then the PUK are each checked by their
        // own login on the card.
        SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());
        SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), pin.toCharArray(), true);
        SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());
        SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), puk.toCharArray(), false);
    }

    /** A card with a certificate shows the holder's TC, name and the certificate's serial, written on the FX thread. */
    @Test
    void cardWithCertificateShowsIt() throws Exception {
        StandIn.activatedCard("10000000146");
        open();
        // The listener is attached before waiting. It records whether the first non-empty TC text
        // was written on the FX application thread.
        AtomicReference<Boolean> onFxThread = StandIn.changedOnFxThread(
                lookup("#lblCertInfoTC").queryAs(TextField.class).textProperty(), tc -> tc != null && !tc.isEmpty());
        StandIn.waitFor(() -> visible("#paneCertInfo")
                && !lookup("#lblCertInfoSerialNum").queryAs(TextField.class).getText().isEmpty());
        assertEquals("Bağlı", text("#lblCardStatus"));
        assertEquals("10000000146", lookup("#lblCertInfoTC").queryAs(TextField.class).getText());
        assertEquals("Ayşe Yılmaz", lookup("#lblCertInfoCN").queryAs(TextField.class).getText());
        // The field shows the serial number in hexadecimal. For example, "1A" parsed with radix 16
        // is 26, and the parsed value must equal the certificate's serial.
        assertEquals(EtugramContext.getSignerCert().getSerialNumber(),
                new BigInteger(lookup("#lblCertInfoSerialNum").queryAs(TextField.class).getText(), 16));
        assertTrue(onFxThread.get());
    }

    /** With no card the alert says so, and its OK looks again: a card inserted meanwhile is then found. */
    @Test
    void noCardShowsTheAlertAndRetries() throws Exception {
        StandIn.resetContext();
        System.setProperty("card.file", "");
        open();
        StandIn.waitFor(() -> lookup(".dialog-pane .button").match(NodeQueryUtils.isVisible()).tryQuery().isPresent());
        assertEquals("Takılı kart bulunamadı!", lookup(".dialog-pane").queryAs(DialogPane.class).getContentText());

        // The card is inserted while the alert is still open, so the detection restarted by its OK
        // button finds it.
        StandIn.insertCard("akis");
        StandIn.waitFor(() -> lookup("Tamam").match(NodeQueryUtils.isVisible()).tryQuery().isPresent());
        clickOn("Tamam");
        StandIn.waitFor(() -> visible("#paneTC"));
        assertEquals("Bağlı", text("#lblCardStatus"));
    }
}
