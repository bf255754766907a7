package tr.lormelix.pkcs11.exceptions;

/**
 * Thrown when there is an error in creating certificate information.
 */
public class CertificateInfoCreationException extends RuntimeException {

  /**
   * Constructs a new CertificateInfoCreationException with the specified detail message and cause.
   *
   * @param message the detail message, which provides information about the error condition.
   * @param cause the cause of the exception (which is saved for later retrieval by the {@link #getCause()} method).
   *              A {@code null} value is permitted, and indicates that the cause is nonexistent or unknown.
   */
  public CertificateInfoCreationException(String message, Throwable cause) {
    // Unchecked, so methods throwing it need not declare it; the wrapped cause keeps the original
    // stack trace.
    super(message, cause);
  }
}
