package tr.lormelix.pkcs11.exceptions;

/**
 * Thrown when an error occurs during the encryption process.
 */
public class EncryptionException extends RuntimeException {

  /**
   * Constructs a new EncryptionException with the specified detail message and cause.
   *
   * @param message the detail message, which provides information about the error condition.
   * @param cause the cause of the exception (which is saved for later retrieval by the {@link #getCause()} method).
   *              A {@code null} value is permitted, and indicates that the cause is nonexistent or unknown.
   */
  public EncryptionException(String message, Throwable cause) {
    // Unchecked, so callers need not declare it; the underlying failure stays reachable through
    // getCause.
    super(message, cause);
  }
}
