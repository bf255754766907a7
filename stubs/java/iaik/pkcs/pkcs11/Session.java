/*
 * Stand-in for the IAIK PKCS#11 wrapper, written from the project's callers (SecurityUtil,
 * PKCS11CertificationRequest, PKCS11ModuleService, GenerateKeyPair): a session with the stand-in
 * card (standin.SmartCard). The card keeps the session's state; this object holds only its handle.
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import standin.SmartCard;

public class Session {

    private final long sessionHandle;

    protected Session(long sessionHandle) {
        this.sessionHandle = sessionHandle;
    }

    public long getSessionHandle() {
        return sessionHandle;
    }

    /** userType true: the user with the PIN; false: the security officer with the PUK. */
    public void login(boolean userType, char[] pin) throws TokenException {
        SmartCard.current().login(sessionHandle, userType ? PKCS11Constants.CKU_USER : PKCS11Constants.CKU_SO, pin);
    }

    public void logout() throws TokenException {
        SmartCard.current().logout(sessionHandle);
    }

    public void setPIN(char[] oldPin, char[] newPin) throws TokenException {
        SmartCard.current().setPIN(sessionHandle, oldPin, newPin);
    }

    public void initPIN(char[] pin) throws TokenException {
        SmartCard.current().initPIN(sessionHandle, pin);
    }

    public void findObjectsInit(iaik.pkcs.pkcs11.objects.Object templateObject) throws TokenException {
        SmartCard.current().findObjectsInit(sessionHandle, templateObject.getSetAttributes());
    }

    public iaik.pkcs.pkcs11.objects.Object[] findObjects(int maxObjectCount) throws TokenException {
        SmartCard card = SmartCard.current();
        long[] handles = card.findObjects(sessionHandle, maxObjectCount);
        iaik.pkcs.pkcs11.objects.Object[] objects = new iaik.pkcs.pkcs11.objects.Object[handles.length];
        for (int i = 0; i < handles.length; i++) {
            objects[i] = iaik.pkcs.pkcs11.objects.Object.getInstance(card.getAttributes(sessionHandle, handles[i]),
                    handles[i]);
        }
        return objects;
    }

    public void findObjectsFinal() throws TokenException {
        SmartCard.current().findObjectsFinal(sessionHandle);
    }

    /** Returns the given template, which now carries the handle of the new object. */
    public iaik.pkcs.pkcs11.objects.Object createObject(iaik.pkcs.pkcs11.objects.Object templateObject)
            throws TokenException {
        templateObject.setObjectHandle(SmartCard.current().createObject(sessionHandle, templateObject.getSetAttributes()));
        return templateObject;
    }

    public void destroyObject(iaik.pkcs.pkcs11.objects.Object object) throws TokenException {
        SmartCard.current().destroyObject(sessionHandle, object.getObjectHandle());
    }

    public void signInit(Mechanism mechanism, Key key) throws TokenException {
        SmartCard.current().signInit(sessionHandle, mechanism.getMechanismCode(), key.getObjectHandle());
    }

    public byte[] sign(byte[] data) throws TokenException {
        return SmartCard.current().sign(sessionHandle, data);
    }

    /** The templates get the handles of the new public and private key objects. */
    public void generateKeyPair(Mechanism mechanism, iaik.pkcs.pkcs11.objects.Object publicKeyTemplate,
            iaik.pkcs.pkcs11.objects.Object privateKeyTemplate) throws TokenException {
        long[] handles = SmartCard.current().generateKeyPair(sessionHandle, mechanism.getMechanismCode(),
                publicKeyTemplate.getSetAttributes(), privateKeyTemplate.getSetAttributes());
        publicKeyTemplate.setObjectHandle(handles[0]);
        privateKeyTemplate.setObjectHandle(handles[1]);
    }

    public void closeSession() throws TokenException {
        SmartCard.current().closeSession(sessionHandle);
    }
}
