/*
 * Stand-in for the IAIK PKCS#11 wrapper, written from the project's callers (CPkcs11,
 * PKCS11ModuleService, GenerateKeyPair). Whatever library path it is given, a module talks to the
 * stand-in card (standin.SmartCard) named by the system property card.file.
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11;

import java.io.IOException;

public class Module {

    private final PKCS11 pkcs11Module = new PKCS11();

    protected Module() {
    }

    public static Module getInstance(String pkcs11ModulePath) throws IOException {
        return new Module();
    }

    public static Module getInstance(String pkcs11ModulePath, String functionListName) throws IOException {
        return new Module();
    }

    /** Nothing to load: the stand-in card needs no initialization, so repeated calls are fine. */
    public void initialize(Object initArgs) throws TokenException {
    }

    public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
        long[] slotIDs = pkcs11Module.C_GetSlotList(tokenPresent);
        Slot[] slots = new Slot[slotIDs.length];
        for (int i = 0; i < slotIDs.length; i++) {
            slots[i] = new Slot(this, slotIDs[i]);
        }
        return slots;
    }

    public PKCS11 getPKCS11Module() {
        return pkcs11Module;
    }
}
