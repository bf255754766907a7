package tr.lormelix.pkcs11.exceptions;

/**
 * Thrown when the initialization of a signing operation fails.
 */
public class SigningInitializationException extends RuntimeException {

  /**
   * Constructs a new SigningInitializationException with the specified detail message and cause.
   *
   * @param message the detail message, which provides information about the error condition.
   * @param cause the cause of the exception (which is saved for later retrieval by the {@link #getCause()} method).
   *              A {@code null} value is permitted, and indicates that the cause is nonexistent or unknown.
   */
  public SigningInitializationException(String message, Throwable cause) {
    // Both message and cause go straight to RuntimeException, so the original failure remains
    // reachable through getCause.
    super(message, cause);
  }
}
