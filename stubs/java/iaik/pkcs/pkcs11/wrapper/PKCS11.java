/*
 * Stand-in for the IAIK PKCS#11 wrapper, written from the project's callers (CPkcs11 and
 * CardKeyPairGeneration): the low-level calls, answered by the stand-in card (standin.SmartCard)
 * named by the system property card.file, whatever library the module was loaded from.
 */
package iaik.pkcs.pkcs11.wrapper;

import standin.SmartCard;

public class PKCS11 {

    public long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception {
        SmartCard card = SmartCard.current();
        if (!card.hasReader() || (tokenPresent && !card.isPresent())) {
            return new long[0];
        }
        return new long[] { SmartCard.SLOT_ID };
    }

    public CK_SLOT_INFO C_GetSlotInfo(long slotID) throws PKCS11Exception {
        return SmartCard.slot(slotID).slotInfo();
    }

    public CK_TOKEN_INFO C_GetTokenInfo(long slotID) throws PKCS11Exception {
        return SmartCard.slot(slotID).tokenInfo();
    }

    public long C_OpenSession(long slotID, long flags, Object application, Object notify)
            throws PKCS11Exception {
        SmartCard card = SmartCard.slot(slotID);
        if ((flags & PKCS11Constants.CKF_SERIAL_SESSION) == 0) {
            throw new PKCS11Exception(PKCS11Constants.CKR_SESSION_PARALLEL_NOT_SUPPORTED);
        }
        return card.openSession((flags & PKCS11Constants.CKF_RW_SESSION) != 0);
    }

    public void C_CloseSession(long hSession) throws PKCS11Exception {
        SmartCard.current().closeSession(hSession);
    }

    public void C_Login(long hSession, long userType, char[] pPin, boolean useUtf8) throws PKCS11Exception {
        SmartCard.current().login(hSession, userType, pPin);
    }

    public long C_CreateObject(long hSession, CK_ATTRIBUTE[] pTemplate, boolean useUtf8) throws PKCS11Exception {
        return SmartCard.current().createObject(hSession, pTemplate);
    }
}
