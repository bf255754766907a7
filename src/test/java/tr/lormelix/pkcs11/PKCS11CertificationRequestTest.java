package tr.lormelix.pkcs11;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.crypto.Cipher;

import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;

import tr.lormelix.StandIn;
import tr.lormelix.iaik.GenerateKeyPair;
import tr.lormelix.smartcard.CheckCardStatus;
import tr.lormelix.smartcard.EtugramContext;
import tr.lormelix.smartcard.akis.CardKeyPairGeneration;
import tr.lormelix.utils.BaseUtil;
import tr.lormelix.utils.SecurityUtil;

/** The CSR the card signs for a certificate order. */
class PKCS11CertificationRequestTest {

    /** On an AKIS card initialized by CardKeyPairGeneration the CSR is signed sha256WithRSA by the card's key. */
    @Test
    void akisCardSignsCsr() throws Exception {
        StandIn.insertCard("akis");
        new CheckCardStatus().checkCardStatus();
        new CardKeyPairGeneration().generateKeyPair("12345");
        assertSignedByCard("12345");
    }

    /** On a SafeSign card initialized by GenerateKeyPair the CSR is signed sha256WithRSA by the card's key. */
    @Test
    void safeSignCardSignsCsr() throws Exception {
        StandIn.insertCard("safesign");
        new CheckCardStatus().checkCardStatus();
        new GenerateKeyPair().generateKeyPair(EtugramContext.getPkcs11Lib(), "99999", "RSA2048Public", "RSA2048Private");
        assertSignedByCard("99999");
    }

    private static void assertSignedByCard(String pin) throws Exception {
        SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), pin.toCharArray(), true);
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(new PKCS11CertificationRequest().getEncoded());
        assertEquals("1.2.840.113549.1.1.11", csr.getSignatureAlgorithm().getAlgorithm().getId());
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(SecurityUtil.getPublicKey())));
        // the signed DigestInfo names SHA-256 with its NULL parameters, as PKCS#1 encodes it
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, SecurityUtil.getPublicKey());
        assertTrue(BaseUtil.bin2hex(rsa.doFinal(csr.getSignature())).startsWith("3031300D060960864801650304020105000420"));
    }
}
