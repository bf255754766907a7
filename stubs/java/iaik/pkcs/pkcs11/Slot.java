/*
 * Stand-in for the IAIK PKCS#11 wrapper, written from the project's callers.
 */
package iaik.pkcs.pkcs11;

public class Slot {

    private final Module module;

    private final long slotID;

    protected Slot(Module module, long slotID) {
        this.module = module;
        this.slotID = slotID;
    }

    public long getSlotID() {
        return slotID;
    }

    public Token getToken() throws TokenException {
        return new Token(this);
    }

    public Module getModule() {
        return module;
    }
}
