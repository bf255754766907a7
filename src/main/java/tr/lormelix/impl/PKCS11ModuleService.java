package tr.lormelix.impl;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import tr.lormelix.enums.LogType;
import tr.lormelix.smartcard.EtugramContext;
import tr.lormelix.utils.BaseUtil;
import tr.lormelix.utils.SecurityUtil;

/**
 * Loads the card's PKCS#11 library and puts its module, token, session and certificate into
 * EtugramContext, in the order SecurityUtil.initSecurityModules calls the three steps.
 */
public class PKCS11ModuleService {

    /**
     * On Windows the library bundled in the application's resources is taken out to disk; elsewhere,
     * or with nothing bundled, the library stays where its driver installed it.
     */
    public boolean copyWrapperLibrary() throws Exception {
        String libFileName = new File(EtugramContext.getPkcs11Lib()).getName();
        if (!"windows".equalsIgnoreCase(EtugramContext.getOperatingSystem())
                || PKCS11ModuleService.class.getResource("/library/" + libFileName) == null) {
            return false;
        }
        SecurityUtil.extractAndSetLibrary(libFileName);
        return true;
    }

    public void initializePKCS11Module(boolean isWrapperCopied) throws Exception {
        BaseUtil.printLog(LogType.INFO, "Loading PKCS11 library " + EtugramContext.getPkcs11Lib()
                + (isWrapperCopied ? " (extracted)" : ""));
        Module pkcs11Module = Module.getInstance(EtugramContext.getPkcs11Lib());
        pkcs11Module.initialize(null);
        EtugramContext.setPkcs11Module(pkcs11Module);
    }

    /**
     * Takes the first slot holding a token, opens a serial read/write session on it and reads the
     * certificate stored on the card, or null when it holds none.
     */
    public void findTokens() throws Exception {
        Slot[] slots = EtugramContext.getPkcs11Module().getSlotList(true);
        if (slots.length == 0) {
            throw new TokenException("No token present in any slot");
        }
        Token token = slots[0].getToken();
        TokenInfo tokenInfo = token.getTokenInfo();
        EtugramContext.setToken(token);
        EtugramContext.setSlotID(slots[0].getSlotID());
        EtugramContext.setHardTokenSN(tokenInfo.getSerialNumber());
        EtugramContext.setManufacturerId(tokenInfo.getManufacturerID());
        BaseUtil.printLog(LogType.INFO, "Token found: " + tokenInfo.getSerialNumber().trim());

        Session session = token.openSession(true, true, null, null);
        EtugramContext.setPkcs11Session(session);

        X509Certificate signerCert = null;
        iaik.pkcs.pkcs11.objects.Object[] certs = SecurityUtil.findX509Certs(session);
        if (certs.length > 0) {
            byte[] encoded = ((X509PublicKeyCertificate) certs[0]).getValue().getByteArrayValue();
            signerCert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
        }
        EtugramContext.setSignerCert(signerCert);
    }
}
