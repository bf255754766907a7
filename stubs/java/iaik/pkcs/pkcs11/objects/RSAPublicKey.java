/*
 * Stand-in for the IAIK PKCS#11 wrapper, written from the project's callers. A new one, as a
 * search template, matches the card's RSA public keys.
 */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class RSAPublicKey extends PublicKey {

    protected final ByteArrayAttribute modulus = add(new ByteArrayAttribute(PKCS11Constants.CKA_MODULUS));

    protected final LongAttribute modulusBits = add(new LongAttribute(PKCS11Constants.CKA_MODULUS_BITS));

    protected final ByteArrayAttribute publicExponent = add(new ByteArrayAttribute(PKCS11Constants.CKA_PUBLIC_EXPONENT));

    public RSAPublicKey() {
        keyType.setLongValue(PKCS11Constants.CKK_RSA);
    }

    public ByteArrayAttribute getModulus() {
        return modulus;
    }

    public LongAttribute getModulusBits() {
        return modulusBits;
    }

    public ByteArrayAttribute getPublicExponent() {
        return publicExponent;
    }
}
