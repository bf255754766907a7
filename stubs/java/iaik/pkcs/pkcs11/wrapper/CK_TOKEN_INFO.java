/*
 * Stand-in for the IAIK PKCS#11 wrapper, written from the project's callers: the token's texts,
 * blank padded to their PKCS#11 widths.
 */
package iaik.pkcs.pkcs11.wrapper;

public class CK_TOKEN_INFO {

    public char[] label;

    public char[] manufacturerID;

    public char[] model;

    public char[] serialNumber;
}
