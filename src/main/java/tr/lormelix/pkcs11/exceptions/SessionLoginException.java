package tr.lormelix.pkcs11.exceptions;

/**
 * Thrown when a session login fails.
 */
public class SessionLoginException extends RuntimeException {

  /**
   * Constructs a new SessionLoginException with the specified detail message and cause.
   *
   * @param message the detail message, which provides information about the error condition.
   * @param cause the cause of the exception (which is saved for later retrieval by the {@link #getCause()} method).
   *              A {@code null} value is permitted, and indicates that the cause is nonexistent or unknown.
   */
  public SessionLoginException(String message, Throwable cause) {
    // Unchecked, so methods throwing it need not declare it; the cause keeps the original stack
    // trace.
    super(message, cause);
  }
}
