/*
 * Tests SecurityUtil's card rules against card files. Each case points card.file at a file, resets
 * the static EtugramContext and lets the card code detect or open what it finds. Detection cases
 * copy the AKIS card file with another ATR, and two paths joined by the path separator give two
 * cards. Failures are checked through the code an EtugramCardException carries. The import case
 * builds certificates for the card's own key from a throwaway CA and reads their serials back
 * through the PKCS#11 session.
 */
package tr.lormelix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import tr.lormelix.StandIn;
import tr.lormelix.smartcard.CheckCardStatus;
import tr.lormelix.smartcard.EtugramCardException;
import tr.lormelix.smartcard.EtugramContext;
import tr.lormelix.smartcard.akis.CardKeyPairGeneration;

/** The card rules the jobs rest on: card type by ATR, login codes, PIN and PUK, certificate import. */
class SecurityUtilTest {

    /**
     * An AKIS ATR, also used to build the two-card case.
     */
    private static final String AKIS_ATR = "3B9F968131FE45806755454B41451212318073B3A180EA";

    /** findCardTypes: AKIS ATRs (one listed with a leading space, entry 18) give 1, SafeSign 0, an unknown one no type. */
    @Test
    void findCardTypesByAtr() throws Exception {
        for (String atr : List.of(AKIS_ATR, "3B9F968131FE45806755454B41451112318073B3A180E9",
                "3B003A80FF39E6FF121DC3B6698CA46E0695BEE4E65D8F")) {
            // detect sets card.file and clears the context first, so no type from the previous ATR
            // can remain.
            detect(card(atr).toString());
            assertEquals(1, EtugramContext.getCardType(), atr);
            assertEquals("AKIS", EtugramContext.getHardTokenModel());
        }
        detect(card("3BF2180002C10A31FE58C80874").toString());
        assertEquals(0, EtugramContext.getCardType());
        assertEquals("Safesign/StarCOS", EtugramContext.getHardTokenModel());
        // An unlisted ATR gives type -1 and no model, without an exception.
        detect(card("3B8F800180").toString());
        assertEquals(-1, EtugramContext.getCardType());
        assertNull(EtugramContext.getHardTokenModel());
    }

    /** findCardTypes: two cards, or a reader without a card, give 71. */
    @Test
    void findCardTypesNeedsOneCard() throws Exception {
        Path second = card(AKIS_ATR);
        // A card.file that names two files counts as two cards present.
        assertCode(71, () -> detect(card(AKIS_ATR) + File.pathSeparator + second));
        // Once the file is deleted, card.file names a file that is not there.
        Files.delete(second);
        assertCode(71, () -> detect(second.toString()));
    }

    /** loginSession: already logged in is accepted; wrong PIN 60, locked 61 at the third, bad length 62. */
    @Test
    void loginSessionCodes() throws Exception {
        Session session = openCard("akis");
        // A second login on a session that is already logged in must not throw.
        SecurityUtil.loginSession(session, "12345".toCharArray(), true);
        SecurityUtil.loginSession(session, "12345".toCharArray(), true);
        // Logged out so the wrong PINs below count as failed attempts.
        session.logout();
        assertCode(60, () -> SecurityUtil.loginSession(session, "54321".toCharArray(), true));
        assertCode(60, () -> SecurityUtil.loginSession(session, "54321".toCharArray(), true));
        // The third wrong PIN in a row gives 61 instead of 60.
        assertCode(61, () -> SecurityUtil.loginSession(session, "54321".toCharArray(), true));
        // A three-digit PIN is refused with 62, even after the lock.
        assertCode(62, () -> SecurityUtil.loginSession(session, "123".toCharArray(), true));
    }

    /** changePUK puts a new session in the context, closing the old one; the new PUK works, the old one not. */
    @Test
    void changePukReplacesSession() throws Exception {
        Session old = openCard("akis");
        // changePuk runs on the logged-in session the context holds, and 12345 is both the card
        // file's PIN and its PUK.
        SecurityUtil.loginSession(old, "12345".toCharArray(), true);
        assertTrue(SecurityUtil.changePuk("12345", "654321"));
        Session session = EtugramContext.getPkcs11Session();
        assertNotSame(old, session);
        // The old session is closed, so even a login there throws. The new session refuses the old
        // PUK and accepts 654321.
        assertThrows(TokenException.class, () -> old.login(true, "12345".toCharArray()));
        assertThrows(TokenException.class, () -> session.login(false, "12345".toCharArray()));
        session.login(false, "654321".toCharArray());
    }

    /** initializePin: a wrong PUK gives 40; with the PUK the new PIN is set and logs in. */
    @Test
    void initializePinWithPuk() throws Exception {
        Session session = openCard("akis");
        // 54321 is not the PUK.
        assertCode(40, () -> SecurityUtil.initializePin("54321", "2468"));
        assertTrue(SecurityUtil.initializePin("12345", "2468"));
        // The new four-digit PIN is accepted at login.
        SecurityUtil.loginSession(session, "2468".toCharArray(), true);
    }

    /** importToCard: plain and twice-encoded certificates add up on new activations, a renewal leaves its own; getCertInfo. */
    @Test
    void importToCardAndCertInfo() throws Exception {
        Session session = openCard("akis");
        // The key pair must exist first, because every certificate built below carries its public
        // key.
        new CardKeyPairGeneration().generateKeyPair("12345");
        PublicKey key = SecurityUtil.getPublicKey();
        String first = certificate(key, 11);
        assertTrue(SecurityUtil.importToCard(first, "12345", true));
        // Base64 of the Base64 text's ASCII bytes, the twice-encoded form importToCard also takes.
        String twice = Base64.getEncoder().encodeToString(certificate(key, 12).getBytes(StandardCharsets.US_ASCII));
        assertTrue(SecurityUtil.importToCard(twice, "12345", true));
        // With true, each import adds to the card, so both serials are listed, 11 then 12.
        assertEquals(List.of(BigInteger.valueOf(11), BigInteger.valueOf(12)), serials(session));
        // With false, the import replaces what is there, leaving only the new serial.
        assertTrue(SecurityUtil.importToCard(certificate(key, 0x1234ABCD), "12345", false));
        assertEquals(List.of(BigInteger.valueOf(0x1234ABCD)), serials(session));

        JSONObject info = SecurityUtil.getCertInfo();
        assertEquals(0, info.getInt("errorCode"));
        assertEquals("10000000146", info.getString("tc"));
        assertEquals("Ayşe Yılmaz", info.getString("userFullName"));
        assertEquals("Test Root CA", info.getString("issuer"));
        // caKey matches the certificate's serial in hex: 0x1234ABCD gives 1234ABCD.
        assertEquals("1234ABCD", info.getString("caKey"));
    }

    /** A copy of the stand-in AKIS card file with another ATR. */
    private static Path card(String atr) throws Exception {
        // Parses the AKIS card file with Gson and writes a temporary copy with only the atr
        // property changed.
        JsonObject card = JsonParser.parseString(Files.readString(Path.of("stubs/cards/akis.json"))).getAsJsonObject();
        card.addProperty("atr", atr);
        Path path = Files.createTempFile("card", ".json");
        Files.writeString(path, card.toString());
        return path;
    }

    private static void detect(String cardFile) throws Exception {
        System.setProperty("card.file", cardFile);
        StandIn.resetContext();
        SecurityUtil.findCardTypes();
    }

    private static Session openCard(String type) throws Exception {
        StandIn.insertCard(type);
        new CheckCardStatus().checkCardStatus();
        return EtugramContext.getPkcs11Session();
    }

    /**
     * Fails unless the call throws an EtugramCardException carrying exactly that code.
     */
    private static void assertCode(int code, Executable executable) {
        assertEquals(code, assertThrows(EtugramCardException.class, executable).getCode());
    }

    /** A Base64 certificate for the card's key, issued by a throwaway test CA. */
    private static String certificate(PublicKey key, long serial) throws Exception {
        // Makes a new CA key per call, so each certificate has its own signer under the same CA
        // name.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair ca = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        // Valid for 365 days of 86,400,000 ms each. The subject carries the name, the TC as
        // SERIALNUMBER, and the card's key.
        byte[] encoded = new JcaX509v3CertificateBuilder(new X500Name("C=TR,O=Test,CN=Test Root CA"), BigInteger.valueOf(serial),
                new Date(now), new Date(now + 86_400_000L * 365),
                new X500Name("C=TR,O=Örnek Bilişim A.Ş.,CN=Ayşe Yılmaz,SERIALNUMBER=10000000146"), key)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded();
        return Base64.getEncoder().encodeToString(encoded);
    }

    private static List<BigInteger> serials(Session session) throws Exception {
        session.findObjectsInit(new X509PublicKeyCertificate());
        List<BigInteger> serials = new ArrayList<>();
        // Reads up to 10 certificate objects before findObjectsFinal ends the search.
        for (iaik.pkcs.pkcs11.objects.Object object : session.findObjects(10)) {
            byte[] value = ((X509PublicKeyCertificate) object).getValue().getByteArrayValue();
            serials.add(((X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(value))).getSerialNumber());
        }
        session.findObjectsFinal();
        return serials;
    }
}
