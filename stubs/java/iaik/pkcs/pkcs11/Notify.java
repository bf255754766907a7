/*
 * Stand-in for the IAIK PKCS#11 wrapper, written from the project's callers (always passed as null).
 */
package iaik.pkcs.pkcs11;

public interface Notify {
}
