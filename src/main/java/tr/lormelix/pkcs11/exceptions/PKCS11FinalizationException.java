package tr.lormelix.pkcs11.exceptions;

/**
 * Thrown to indicate an error during the finalization of the PKCS#11 library.
 */
public class PKCS11FinalizationException extends RuntimeException {
  /**
   * Constructs a new PKCS11FinalizationException with the specified detail message and cause.
   *
   * @param message the detail message, which provides information about the error condition.
   * @param cause the cause of the exception (which is saved for later retrieval by the {@link #getCause()} method).
   *              A {@code null} value is permitted, and indicates that the cause is nonexistent or unknown.
   */
  public PKCS11FinalizationException(String message, Throwable cause) {
    // Being a RuntimeException, it needs no throws clause; the underlying failure is kept as its
    // cause.
    super(message, cause);
  }
}
