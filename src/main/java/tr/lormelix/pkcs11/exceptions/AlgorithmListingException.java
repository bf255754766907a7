package tr.lormelix.pkcs11.exceptions;

/**
 * Thrown when listing algorithms fails.
 */
public class AlgorithmListingException extends RuntimeException {
  /**
   * Constructs a new AlgorithmListingException with the specified detail message and cause.
   *
   * @param message the detail message, which provides information about the error condition.
   * @param cause the cause of the exception (which is saved for later retrieval by the {@link #getCause()} method).
   *              A {@code null} value is permitted, and indicates that the cause is nonexistent or unknown.
   */
  public AlgorithmListingException(String message, Throwable cause) {
    // Unchecked, so callers need not declare it, and the cause stays reachable through getCause
    // for diagnosis.
    super(message, cause);
  }
}
