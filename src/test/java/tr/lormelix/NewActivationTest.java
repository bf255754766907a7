/*
 * Drives the card management window through the first activation of a blank AKIS card, with TestFX
 * clicking and typing while StandIn supplies the CLM server, the card file and the outbox where
 * texted codes land. Each test starts the server and inserts a fresh card before the application
 * starts, so clm.url and card.file are already set. Each test stops the server after the stages
 * are cleaned up. Results are checked in two places: on the card, by reading its certificates
 * through the PKCS#11 session, and on the CLM, by asking whether customer 101 still has an open
 * order.
 */
package tr.lormelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.NodeQueryUtils;

import tr.lormelix.smartcard.EtugramContext;
import tr.lormelix.utils.BaseUtil;
import tr.lormelix.utils.SecurityUtil;

class NewActivationTest extends FxRobot {

    /**
     * The identity number the CLM knows as customer 101, whose order orderOf101 reads.
     */
    private static final String TC = "10000000146";

    /**
     * The customer's registered mobile, which the window shows as 532*****67 by keeping the first
     * three and last two digits and masking the middle five.
     */
    private static final String MOBILE = "5321234567";

    /**
     * The order matters: the server and card file properties must exist before setupApplication
     * starts Main, and the wait of up to 60 seconds lets the TC pane appear before any test
     * clicks.
     */
    @BeforeEach
    void open() throws Exception {
        StandIn.startClm();
        StandIn.insertCard("akis");
        FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(Main.class);
        StandIn.waitFor(() -> visible("#paneTC"));
    }

    @AfterEach
    void close() throws Exception {
        FxToolkit.cleanupStages();
        StandIn.clm.stop();
    }

    /**
     * Returns false rather than throwing when no node matches, so it can be polled while a pane is
     * still loading.
     */
    private boolean visible(String id) {
        return lookup(id).tryQuery().map(node -> node.isVisible()).orElse(false);
    }

    /** The text of the alert shown, answered with its "Tamam". */
    private String answerAlert() throws Exception {
        // The alert opens asynchronously, so this waits for a visible dialog button. The text is
        // read before clicking because the click closes the dialog.
        StandIn.waitFor(() -> lookup(".dialog-pane .button").match(NodeQueryUtils.isVisible()).tryQuery().isPresent());
        String text = lookup(".dialog-pane").queryAs(DialogPane.class).getContentText();
        clickOn("Tamam");
        return text;
    }

    /**
     * Returns the raw JSON of customer 101's order, which names a certificate_id while the order
     * is still open.
     */
    private String orderOf101() throws Exception {
        return (String) StandIn.clmClient().fetchDataFromApi("/certificates/101/empty/empty", "GET", null);
    }

    /**
     * Parses each certificate object the card's session finds as DER X.509. An empty array means
     * the card holds none.
     */
    private X509Certificate[] cardCertificates() throws Exception {
        iaik.pkcs.pkcs11.objects.Object[] objects = SecurityUtil.findX509Certs(EtugramContext.getPkcs11Session());
        X509Certificate[] certificates = new X509Certificate[objects.length];
        for (int i = 0; i < objects.length; i++) {
            certificates[i] = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(((X509PublicKeyCertificate) objects[i]).getValue().getByteArrayValue()));
        }
        return certificates;
    }

    private void enterTcAndMobile() throws Exception {
        // A double click selects what the field already holds, so the typed TC replaces it, as
        // after the unknown TC in the second test.
        doubleClickOn("#txtTCNumber").write(TC);
        clickOn("#btnNext");
        StandIn.waitFor(() -> visible("#paneMobileNo"));
    }

    /** TC, mobile and the texted code put the customer's certificate on the card under the PIN chosen, and complete the order. */
    @Test
    void newActivationWritesTheCertificate() throws Exception {
        enterTcAndMobile();
        StandIn.waitFor(() -> lookup("#lblCardActNum").queryAs(Label.class).getText().contains("532*****67"));
        clickOn("#txtMobileNo").write(MOBILE);
        clickOn("#btnContinue");
        StandIn.waitFor(() -> visible("#paneVerifyOTP"));
        clickOn("#txtOTP").write(StandIn.lastSent("OTP", MOBILE));
        clickOn("#btnConfirm");

        // The PIN dialog shows two password fields, and both get the same 4321.
        StandIn.waitFor(() -> lookup(".dialog-pane .password-field").match(NodeQueryUtils.isVisible()).queryAll().size() == 2);
        for (PasswordField field : lookup(".dialog-pane .password-field").queryAllAs(PasswordField.class)) {
            clickOn(field).write("4321");
        }
        clickOn("Tamam");
        // The certificate window is found by its title among all windows TestFX targets, once
        // issuing has finished.
        StandIn.waitFor(() -> listTargetWindows().stream().anyMatch(this::isCertificateDialog));
        Window dialog = listTargetWindows().stream().filter(this::isCertificateDialog).findFirst().get();
        List<String> shown = from(dialog.getScene().getRoot()).lookup(".label").queryAllAs(Label.class).stream()
                .map(Label::getText).collect(Collectors.toList());
        assertTrue(shown.contains("Ayşe Yılmaz"), shown.toString());

        X509Certificate[] certificates = cardCertificates();
        assertEquals(1, certificates.length);
        // The subject's serial number attribute carries the TC, and the public key is the card's
        // own, so the certificate was issued for this card's key.
        assertEquals(TC, BaseUtil.getSerialnumber(certificates[0].getSubjectDN().getName()));
        assertEquals(SecurityUtil.getPublicKey(), certificates[0].getPublicKey());
        // Logging out and back in with 4321 shows the chosen PIN is now the card's PIN, since
        // loginSession throws on a wrong one.
        SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());
        SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), "4321".toCharArray(), true);
        // Once the order is completed, certificate_id is gone from the CLM's answer.
        assertFalse(orderOf101().contains("certificate_id"), orderOf101());
    }

    private boolean isCertificateDialog(Window window) {
        return window instanceof Stage && "Sertifika Bilgisi".equals(((Stage) window).getTitle());
    }

    /** An unknown TC, a mobile not the customer's and a wrong code each give their alert; nothing is written or ordered. */
    @Test
    void wrongEntriesGiveTheirAlerts() throws Exception {
        // An 11-digit number the CLM does not know.
        clickOn("#txtTCNumber").write("99999999999");
        clickOn("#btnNext");
        assertEquals("Lütfen doğru kimlik numarasını giriniz.", answerAlert());
        assertTrue(visible("#paneTC"));
        enterTcAndMobile();

        // A number not registered to this customer.
        clickOn("#txtMobileNo").write("5000000000");
        clickOn("#btnContinue");
        assertEquals("Girilen telefon numarası hatalıdır. Lütfen doğru telefon numarasını giriniz.", answerAlert());
        // No code went to the customer's real mobile either.
        assertNull(StandIn.lastSent("OTP", MOBILE));
        doubleClickOn("#txtMobileNo").write(MOBILE);
        clickOn("#btnContinue");
        StandIn.waitFor(() -> visible("#paneVerifyOTP"));

        String code = StandIn.lastSent("OTP", MOBILE);
        // Only the first digit is changed, so the code keeps its length but is wrong: 482913
        // becomes 182913, and a code starting with 1 gets a 2 instead.
        clickOn("#txtOTP").write((code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        clickOn("#btnConfirm");
        assertEquals("Girilen kod hatalıdır. Lütfen gönderilen son doğrulama kodunu giriniz.", answerAlert());
        // Nothing was written to the card, and the order is still open.
        assertEquals(0, cardCertificates().length);
        assertTrue(orderOf101().contains("certificate_id"), orderOf101());
    }
}
