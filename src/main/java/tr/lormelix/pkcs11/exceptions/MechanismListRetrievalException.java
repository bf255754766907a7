package tr.lormelix.pkcs11.exceptions;

/**
 * Thrown when retrieving the list of mechanisms fails.
 */
public class MechanismListRetrievalException extends RuntimeException {
  /**
   * Constructs a new MechanismListRetrievalException with the specified detail message and cause.
   *
   * @param message the detail message, which provides information about the error condition.
   * @param cause the cause of the exception (which is saved for later retrieval by the {@link #getCause()} method).
   *              A {@code null} value is permitted, and indicates that the cause is nonexistent or unknown.
   */

  public MechanismListRetrievalException(String message, Throwable cause) {
    // Message and cause pass straight to RuntimeException; getCause returns the given cause, or
    // null.
    super(message, cause);
  }
}
