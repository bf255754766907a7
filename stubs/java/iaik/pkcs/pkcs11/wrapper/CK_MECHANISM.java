/*
 * Stand-in for the IAIK PKCS#11 wrapper, written from the project's callers.
 */
package iaik.pkcs.pkcs11.wrapper;

public class CK_MECHANISM {

    public long mechanism;
}
