package tr.lormelix.pkcs11.exceptions;

/**
 * Thrown to indicate a failure while logging out of a session.
 */
public class SessionLogoutException extends RuntimeException {

  /**
   * Constructs a new SessionLogoutException with the specified detail message and cause.
   *
   * @param message the detail message, which provides information about the error condition.
   * @param cause the cause of the exception (which is saved for later retrieval by the {@link #getCause()} method).
   *              A {@code null} value is permitted, and indicates that the cause is nonexistent or unknown.
   */
  public SessionLogoutException(String message, Throwable cause) {
    // Keeps the underlying failure as its cause; being a RuntimeException, it propagates without
    // throws declarations.
    super(message, cause);
  }
}
