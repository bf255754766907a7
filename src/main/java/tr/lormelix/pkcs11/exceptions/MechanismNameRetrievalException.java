package tr.lormelix.pkcs11.exceptions;

/**
 * Thrown when the name of a mechanism cannot be retrieved.
 */
public class MechanismNameRetrievalException extends RuntimeException {
  /**
   * Constructs a new MechanismNameRetrievalException with the specified detail message and cause.
   *
   * @param message the detail message, which provides information about the error condition.
   * @param cause the cause of the exception (which is saved for later retrieval by the {@link #getCause()} method).
   *              A {@code null} value is permitted, and indicates that the cause is nonexistent or unknown.
   */
  public MechanismNameRetrievalException(String message, Throwable cause) {
    // Unchecked, so callers need not declare it; the original exception is kept for getCause and
    // stack traces.
    super(message, cause);
  }
}
