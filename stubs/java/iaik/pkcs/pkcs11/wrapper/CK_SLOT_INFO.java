/*
 * Stand-in for the IAIK PKCS#11 wrapper, written from the project's callers: the slot's
 * description (blank padded) and flags.
 */
package iaik.pkcs.pkcs11.wrapper;

public class CK_SLOT_INFO {

    public char[] slotDescription;

    public long flags;
}
