/*
 * Stand-in for the IAIK PKCS#11 wrapper, written from the project's callers: the card in a slot.
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import standin.SmartCard;

public class Token {

    private final Slot slot;

    protected Token(Slot slot) {
        this.slot = slot;
    }

    public TokenInfo getTokenInfo() throws TokenException {
        return new TokenInfo(slot.getModule().getPKCS11Module().C_GetTokenInfo(slot.getSlotID()));
    }

    public Session openSession(boolean serialSession, boolean rwSession, Object application, Notify notify)
            throws TokenException {
        long flags = (serialSession ? PKCS11Constants.CKF_SERIAL_SESSION : 0L)
                | (rwSession ? PKCS11Constants.CKF_RW_SESSION : 0L);
        return new Session(slot.getModule().getPKCS11Module().C_OpenSession(slot.getSlotID(), flags, application, notify));
    }

    public void closeAllSessions() throws TokenException {
        SmartCard.slot(slot.getSlotID()).closeAllSessions();
    }
}
