package tr.lormelix.pkcs11.exceptions;

/**
 * Thrown when a session cannot be opened.
 */
public class SessionOpenException extends RuntimeException {

  /**
   * Constructs a new SessionOpenException with the specified detail message and cause.
   *
   * @param message the detail message, which provides information about the error condition.
   * @param cause the cause of the exception (which is saved for later retrieval by the {@link #getCause()} method).
   *              A {@code null} value is permitted, and indicates that the cause is nonexistent or unknown.
   */
  public SessionOpenException(String message, Throwable cause) {
    // Message and cause pass straight to RuntimeException; a null cause leaves getCause returning
    // null.
    super(message, cause);
  }
}
