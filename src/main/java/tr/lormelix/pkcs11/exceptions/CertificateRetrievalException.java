package tr.lormelix.pkcs11.exceptions;

/**
 * Thrown when there is an error in retrieving a certificate.
 */
public class CertificateRetrievalException extends RuntimeException {

  /**
   * Constructs a new CertificateRetrievalException with the specified detail message and cause.
   *
   * @param message the detail message, which provides information about the error condition.
   * @param cause the cause of the exception (which is saved for later retrieval by the {@link #getCause()} method).
   *              A {@code null} value is permitted, and indicates that the cause is nonexistent or unknown.
   */
  public CertificateRetrievalException(String message, Throwable cause) {
    // Keeps the original failure as its cause; being a RuntimeException, it propagates without
    // throws declarations.
    super(message, cause);
  }
}
