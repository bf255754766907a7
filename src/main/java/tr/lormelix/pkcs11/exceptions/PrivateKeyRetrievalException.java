package tr.lormelix.pkcs11.exceptions;

/**
 * Signals errors encountered while retrieving a private key.
 */
public class PrivateKeyRetrievalException extends RuntimeException {

  /**
   * Constructs a new PrivateKeyRetrievalException with the specified detail message and cause.
   *
   * @param message the detail message, which provides information about the error condition.
   * @param cause the cause of the exception (which is saved for later retrieval by the {@link #getCause()} method).
   *              A {@code null} value is permitted, and indicates that the cause is nonexistent or unknown.
   */
  public PrivateKeyRetrievalException(String message, Throwable cause) {
    // Unchecked wrapper; the original failure stays reachable through getCause, and a null cause
    // is allowed.
    super(message, cause);
  }
}
