/*
 * Checks certificate renewal on a card already activated by StandIn.activatedCard. After the PIN,
 * TC, mobile and texted code, the window either issues a replacement when the CLM holds a renewal
 * order, or answers according to how long the certificate remains valid. Each card test reads the
 * card's certificates before and after walking through the window, and the renewal case also asks
 * the CLM what it answers for the new certificate. A separate test calls isCertExpiringSoon
 * directly, with freshly built certificates just either side of the 90-day line.
 */
package tr.lormelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.stage.Stage;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import tr.lormelix.controller.CardManagementController;
import tr.lormelix.smartcard.EtugramContext;
import tr.lormelix.utils.BaseUtil;

class RenewalTest extends CardHolderWindow {

    /** A renew order on a 30-day certificate puts the new 730-day one on the card, removes the old and shows it. */
    @Test
    void renewalReplacesTheCertificate() throws Exception {
        StandIn.activatedCard("20000000282");
        open();
        // Kept to show that the certificate on the card was replaced rather than left in place.
        BigInteger oldSerial = cardCertificates().get(0).getSerialNumber();
        walk("20000000282", "5332345678");
        assertTrue(alertText().startsWith("Sistemde yenileme siparişiniz bulunmaktadır."));
        clickOn(button("Devam Et"));
        StandIn.waitFor(() -> certificateDialog() != null);

        List<X509Certificate> certificates = cardCertificates();
        assertEquals(1, certificates.size());
        X509Certificate renewed = certificates.get(0);
        assertNotEquals(oldSerial, renewed.getSerialNumber());
        // The serial as hex of its BigInteger bytes, which include a leading 00 when the top bit
        // is set. The same text is looked up in the dialog and sent in the CLM path.
        String serial = BaseUtil.bin2hex(renewed.getSerialNumber().toByteArray());
        // Exactly 730 days between the start and end of validity.
        assertEquals(Duration.ofDays(730), Duration.between(renewed.getNotBefore().toInstant(), renewed.getNotAfter().toInstant()));
        // A query without a leading dot or hash matches node text, so these lookups find the
        // serial and the ready message inside the dialog.
        assertTrue(from(certificateDialog().getScene().getRoot()).lookup(serial).tryQuery().isPresent());
        assertTrue(from(certificateDialog().getScene().getRoot()).lookup("E-imzanız kullanıma hazırdır.").tryQuery().isPresent());
        // The query is keyed by customer 102, the card's hard token serial and the new
        // certificate's serial.
        String next = (String) StandIn.clmClient().fetchDataFromApi(
                "/certificates/102/" + EtugramContext.getHardTokenSN() + "/" + serial, "GET", null);
        assertTrue(next.contains("no_process"));
    }

    /** Without an order, the answer fits the certificate (valid, expiring within 90 days, expired), which stays on the card. */
    @ParameterizedTest
    @CsvSource({
            "10000000146, 5321234567, E-imzanız kullanıma hazırdır.",
            "50000000500, 5365678901, Sertifikanızın süresi dolmak üzeredir.",
            "40000000464, 5354567890, Sertifikanızın süresi dolmuştur."})
    void noOrderAnswers(String tc, String mobile, String answer) throws Exception {
        StandIn.activatedCard(tc);
        open();
        // The single certificate that activation put on the card, compared after the walk through
        // equality of the whole list.
        X509Certificate certificate = cardCertificates().get(0);
        walk(tc, mobile);
        String text = alertText();
        assertTrue(text.startsWith(answer), text);
        clickOn(button("Tamam"));
        quiet();
        // The list still holds exactly that certificate, so none of these answers writes or
        // removes anything.
        assertEquals(List.of(certificate), cardCertificates());
    }

    /** isCertExpiringSoon: a certificate ending just under 90 days from now is expiring soon, just over is not. */
    @Test
    void expiringSoonAtNinetyDays() throws Exception {
        CardManagementController controller = new CardManagementController();
        // Uses one minute either side of 90 days, a margin far wider than the milliseconds between
        // building a certificate and checking it.
        long ninetyDays = Duration.ofDays(90).toMillis();
        assertTrue(controller.isCertExpiringSoon(certificateEnding(ninetyDays - 60_000)));
        assertFalse(controller.isCertExpiringSoon(certificateEnding(ninetyDays + 60_000)));
    }

    /** PIN, TC, mobile and the code from the outbox, then the issuance step runs. */
    private void walk(String tc, String mobile) throws Exception {
        // 12345 is the PIN that activatedCard registered.
        clickOn("#txtCertInfoPIN").write("12345").clickOn("#btnCertInfoLogin");
        StandIn.waitFor(() -> visible("#paneTCRenewal"));
        clickOn("#txtTCRenewalNumber").write(tc).clickOn("#btnTCRenewalNext");
        StandIn.waitFor(() -> visible("#paneMobileNo"));
        clickOn("#txtMobileNo").write(mobile).clickOn("#btnContinue");
        StandIn.waitFor(() -> visible("#paneVerifyOTP"));
        clickOn("#txtOTP").write(StandIn.lastSent("OTP", mobile)).clickOn("#btnConfirm");
    }

    /**
     * Returns null until the dialog exists, so waitFor can poll it.
     */
    private Stage certificateDialog() {
        return (Stage) listWindows().stream()
                .filter(window -> window instanceof Stage stage && "Sertifika Bilgisi".equals(stage.getTitle()))
                .findFirst().orElse(null);
    }

    /**
     * Searches for up to 10 certificate objects. PKCS#11 needs findObjectsFinal before another
     * search may start on the same session, so it runs before the values are parsed.
     */
    private static List<X509Certificate> cardCertificates() throws Exception {
        Session session = EtugramContext.getPkcs11Session();
        session.findObjectsInit(new X509PublicKeyCertificate());
        iaik.pkcs.pkcs11.objects.Object[] found = session.findObjects(10);
        session.findObjectsFinal();
        List<X509Certificate> certificates = new ArrayList<>();
        for (iaik.pkcs.pkcs11.objects.Object object : found) {
            byte[] value = ((X509PublicKeyCertificate) object).getValue().getByteArrayValue();
            certificates.add((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(value)));
        }
        return certificates;
    }

    /**
     * Builds a self-signed certificate, with the same name as subject and issuer, valid from now
     * for the given milliseconds. Now is read after key generation, so only signing lies between
     * it and the check.
     */
    private static X509Certificate certificateEnding(long millisFromNow) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Edge");
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(now), new Date(now + millisFromNow), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }
}
