/*
 * Stand-in for the IAIK PKCS#11 wrapper, written from the project's callers.
 */
package iaik.pkcs.pkcs11;

public class TokenException extends Exception {

    public TokenException(String message) {
        super(message);
    }
}
