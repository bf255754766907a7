package tr.lormelix.pkcs11.exceptions;

/**
 * Thrown when there is an error in creating a certificate.
 */
public class CertificateCreationException extends RuntimeException {
  /**
   * Constructs a new CertificateCreationException with the specified detail message and cause.
   *
   * @param message the detail message, which provides information about the error condition.
   * @param cause the cause of the exception (which is saved for later retrieval by the {@link #getCause()} method).
   *              A {@code null} value is permitted, and indicates that the cause is nonexistent or unknown.
   */
  public CertificateCreationException(String message, Throwable cause) {
    // Both arguments go straight to RuntimeException, so getMessage and getCause return exactly
    // what was passed.
    super(message, cause);
  }
}
