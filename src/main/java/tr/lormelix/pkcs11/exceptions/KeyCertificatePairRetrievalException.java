package tr.lormelix.pkcs11.exceptions;

/**
 * Signals errors encountered while retrieving key certificate pairs.
 */
public class KeyCertificatePairRetrievalException extends RuntimeException {

  /**
   * Constructs a new KeyCertificatePairRetrievalException with the specified detail message and cause.
   *
   * @param message the detail message, which provides information about the error condition.
   * @param cause the cause of the exception (which is saved for later retrieval by the {@link #getCause()} method).
   *              A {@code null} value is permitted, and indicates that the cause is nonexistent or unknown.
   */
  public KeyCertificatePairRetrievalException(String message, Throwable cause) {
    // Keeps the underlying failure as its cause, and propagates without throws declarations since
    // it is unchecked.
    super(message, cause);
  }
}
