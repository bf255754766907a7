/*
 * Creates a 2048-bit RSA key pair on the token of the first slot with a token present, through the
 * PKCS#11 module at the given library path. Module initialization and user login each accept an
 * already-done state, so the call also works after other code has set up the module or logged in.
 * The session opened here is closed in a finally block, even when generation fails.
 */
package tr.lormelix.iaik;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;

import java.math.BigInteger;
import java.security.SecureRandom;

import tr.lormelix.enums.LogType;
import tr.lormelix.utils.BaseUtil;

/**
 * Generates the RSA 2048 key pair of a SafeSign card on the card itself.
 */
public class GenerateKeyPair {

    public void generateKeyPair(String libraryPath, String pin, String publicKeyLabel, String privateKeyLabel)
            throws Exception {
        Module module = Module.getInstance(libraryPath);
        try {
            module.initialize(null);
        } catch (TokenException ex) {
            // ALREADY_INITIALIZED means the library was already initialized in this process; it is
            // ignored, and any other token error propagates.
            if (!ex.getMessage().contains("ALREADY_INITIALIZED")) {
                throw ex;
            }
        }
        // Index 0 of an empty slot list throws ArrayIndexOutOfBoundsException. The first flag
        // opens a read/write session, which creating token objects needs.
        Session session = module.getSlotList(true)[0].getToken().openSession(true, true, null, null);
        try {
            try {
                session.login(true, pin.toCharArray());
            } catch (TokenException ex) {
                if (!ex.getMessage().contains("ALREADY_LOGGED_IN")) {
                    throw ex;
                }
            }
            // Both keys carry the same CKA_ID, which pairs them (and later the certificate) on the token.
            byte[] id = new byte[16];
            new SecureRandom().nextBytes(id);

            RSAPublicKey publicKeyTemplate = new RSAPublicKey();
            publicKeyTemplate.getModulusBits().setLongValue(2048L);
            // BigInteger.valueOf(65537).toByteArray() gives the three big-endian bytes 01 00 01.
            publicKeyTemplate.getPublicExponent().setByteArrayValue(BigInteger.valueOf(65537).toByteArray());
            publicKeyTemplate.getToken().setBooleanValue(true);
            publicKeyTemplate.getVerify().setBooleanValue(true);
            publicKeyTemplate.getEncrypt().setBooleanValue(true);
            publicKeyTemplate.getLabel().setCharArrayValue(publicKeyLabel.toCharArray());
            publicKeyTemplate.getId().setByteArrayValue(id);

            RSAPrivateKey privateKeyTemplate = new RSAPrivateKey();
            privateKeyTemplate.getToken().setBooleanValue(true);
            privateKeyTemplate.getPrivate().setBooleanValue(true);
            // Private requires a login to reach the key, and sensitive keeps its value from being
            // read out of the token.
            privateKeyTemplate.getSensitive().setBooleanValue(true);
            privateKeyTemplate.getSign().setBooleanValue(true);
            privateKeyTemplate.getDecrypt().setBooleanValue(true);
            privateKeyTemplate.getLabel().setCharArrayValue(privateKeyLabel.toCharArray());
            privateKeyTemplate.getId().setByteArrayValue(id);

            session.generateKeyPair(Mechanism.RSA_PKCS_KEY_PAIR_GEN, publicKeyTemplate, privateKeyTemplate);
            BaseUtil.printLog(LogType.INFO, "SafeSign key pair has been generated");
        } finally {
            session.closeSession();
        }
    }
}
