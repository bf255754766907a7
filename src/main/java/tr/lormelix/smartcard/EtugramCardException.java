package tr.lormelix.smartcard;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Smartcard exception class
 * <p>
 * This class handles exceptions by mapping a simple error code to a text message.
 */
public class EtugramCardException extends Exception {
    /* ERROR CODES */
    public static final int ERR_OK = 0;
    public static final int ERR_UNKNOWN = 1;

    public static final int SECURITY_MODULE_NOT_INITIALIZED = 10;

    public static final int PKCS11_MODULE_NOT_LOADED = 11;
    public static final int PKCS11MODULE_NOT_EXIST = 12;
    public static final int PKCS11_INSTANCE_NOT_CREATED = 13;
    public static final int PKCS11_DRIVER_NOT_INSTALLED = 14;

    public static final int PKCS11_INITIALIZED_ERROR = 15;
    public static final int PKCS11_FINALIZED_ERROR = 16;
    public static final int PKCS11_NOT_CLEAR = 17;

    public static final int CERTIFICATE_NOT_DETECHED_CONFUSED = 25;
    public static final int CERTIFICATE_NOT_FOUND = 26;
    public static final int CERTIFICATE_CANNOT_STORE_CARD = 27;
    public static final int CERTIFICATE_NOT_DELETE_FROM_CARD = 28;
    public static final int CERTIFICATE_CANNOT_DEYCYRPTED = 29;
    public static final int CERTIFICATE_KEY_NOT_CONTROLED = 30;
    public static final int CERTIFICATE_SIGN_NOT_VERIFIED = 31;
    public static final int CERTIFICATE_NOT_CONTROLED = 32;
    public static final int CERTIFICATE_OLD_CLEAR_FAILED = 33;
    public static final int CERTIFICATE_SEARCHING_FAILED = 34;

    public static final int LOGIN_FAILED = 40;
    public static final int LOGOUT_FAILED = 41;

    public static final int SESSION_CLOSE_FAILED = 50;
    public static final int SESSION_OPEN_FAILED = 51;
    public static final int SESSION_INVALID = 52;

    public static final int PIN_INCORRECT = 60;
    public static final int PIN_LOCKED = 61;
    public static final int PIN_INVALID_LEN_RANGE = 62;
    public static final int PUK_CHANGE_FAILED = 63;
    public static final int PIN_CHANGE_FAILED = 64;
    public static final int PUK_CANNOT_DEYCYRPTED = 65;
    public static final int PIN_CANNOT_BE_NULL = 66;

    public static final int CANT_FIND_CARDTYPE = 70;
    public static final int ANY_CARD_INSERTED = 71;
    public static final int MANY_CARD_INSERTED = 72;
    public static final int CARD_PRESENT_ERROR = 73;
    public static final int CARD_CANT_CONNECTED = 74;
    public static final int CARD_SLOT_NOT_DETECTED = 75;
    public static final int CARD_HARDTOKENSN_NOT_SAME = 76;
    public static final int CARD_SET_ATRCODE_LIST = 77;
    public static final int CARD_NOT_HANDLE_HARDTOKENMODEL = 78;
    public static final int CARD_NOT_HANDLE_MANUFACTUREID = 79;

    public static final int KEYPAIR_NOT_CREATED = 80;
    public static final int KEYPAIR_CANT_CHECK = 81;
    public static final int KEYPAIR_ISNOT_MATCH = 82;
    public static final int CRYPTO_CONTROL_NOT_FIXED = 83;

    public static final int PRIVATEKEY_SEARCHING_FAILED = 84;
    public static final int PUBLICKEY_SEARCHING_FAILED = 85;
    public static final int PRIVATE_KEYS_NOT_EXIST = 86;
    public static final int PUBLIC_KEYS_NOT_EXIST = 87;
    public static final int X509PUBLIC_KEY_CERT_NOT_EXIST = 88;
    public static final int DIGEST_ALGORITM_INVALID = 89;

    public static final int TOKEN_PASSWORD_ISNOT_NULL = 95;
    public static final int TOKEN_PUK_ISNOT_NULL = 96;
    public static final int TOKEN_EXCEPTION = 97;


    public static final int DOCUMENT_SIGNATURE_ERROR = 104;
    public static final int PKCS10REQUEST_CANTBE_CREATED_X509CERT = 105;
    public static final int PKCS10REQUEST_NOTMATCH_PRIVATEKEY = 106;
    public static final int PKCS10REQUEST_CANTBE_CREATED_PUBLICKEY = 107;
    public static final int CORE_SIGNING_ERROR = 108;
    public static final int PDF_SIGNATURE_ERROR = 109;

    public static final int CANT_READ_LOGFILE = 110;
    public static final int NOT_COMPLETED_INSTALL = 111;
    public static final int CANT_GET_TEMP_PATH = 112;
    public static final int CANT_HANDLE_MACADDRESS = 113;


    public static final int CANT_GET_TIMESTAMP = 130;
    public static final int PUK_CANNOT_ENCRYPT = 131;

    public static final int PRIVATE_KEY_COUNT_INVALID = 132;

    private int m_code;
    private Throwable m_detail = null;


    /**
     * Constructs an EtugramCardException
     *
     * @param errCode   Integer value corresponding to error code
     * @param message   Message for exception
     * @param exception Exception that caused this exception
     */
    public EtugramCardException(int errCode, String message, Throwable exception) {

        super(message);
        m_code = errCode;
        m_detail = exception;
    }

    /**
     * Constructs an EtugramCardException
     *
     * @param errCode Integer value corresponding to error code
     * @param msg     Message for exception
     */
    public EtugramCardException(int errCode, String msg) {
        super(msg);
        m_code = errCode;
    }

    /**
     * Return code for exception
     *
     * @return The error code
     */
    public int getCode() {
        return m_code;
    }

    /**
     * Return description for this exception
     */
    public String getMessage() {

        if (m_detail == null) {
            return super.getMessage();
        } else {
            return super.getMessage() +
                    "; nested exception is: \n\t" +
                    m_detail.toString();
        }
    }

    /**
     * Return description for this exception
     */
    public String toString() {

        StringBuilder sb = new StringBuilder();
        if (getMessage() != null) {
            sb.append(getMessage());
        }

        return sb.toString();
    }

    /**
     * Throws an EtugramCardException
     *
     * @param ex   Exception that caused this exception
     * @param code Integer value corresponding to error code
     * @throws EtugramCardException
     */
    public static void handleException(Exception ex, int code) throws EtugramCardException {
        throw new EtugramCardException(code, ex.getClass().getName(), ex);
    }

    /**
     * Throws an EtugramCardException
     *
     * @param msj  Exception error message
     * @param code Integer value corresponding to error code
     * @throws EtugramCardException
     */
    public static void handleException(String msj, int code) throws EtugramCardException {
        throw new EtugramCardException(code, msj);
    }

    /**
     * Return the nested exception
     *
     * @return nested exception
     */
    public Throwable getNestedException() {
        return m_detail;
    }

    /**
     * Specialized output to follow exception back
     */
    public void printStackTrace(PrintStream ps) {

        if (m_detail == null) {
            super.printStackTrace(ps);
        } else {
            synchronized (ps) {
                ps.println(this);
                m_detail.printStackTrace(ps);
            }
        }
    }

    /**
     * Specialized output to follow exception back
     */
    public void printStackTrace(PrintWriter pw) {

        if (m_detail == null) {
            super.printStackTrace(pw);
        } else {
            synchronized (pw) {
                pw.println(this);
                m_detail.printStackTrace(pw);
            }
        }
    }
}
