/*
 * Stand-in for the IAIK PKCS#11 wrapper, written from the project's callers: one attribute of a
 * template; pValue is a Boolean, Long, String, char[] or byte[].
 */
package iaik.pkcs.pkcs11.wrapper;

public class CK_ATTRIBUTE {

    public long type;

    public Object pValue;
}
