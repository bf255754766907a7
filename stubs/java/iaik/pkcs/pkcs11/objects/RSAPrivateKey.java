/*
 * Stand-in for the IAIK PKCS#11 wrapper, written from the project's callers. A new one, as a
 * search template, matches the card's RSA private keys; the key parts stay on the card.
 */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class RSAPrivateKey extends PrivateKey {

    public RSAPrivateKey() {
        keyType.setLongValue(PKCS11Constants.CKK_RSA);
    }
}
