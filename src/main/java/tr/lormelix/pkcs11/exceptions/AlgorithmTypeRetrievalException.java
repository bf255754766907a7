package tr.lormelix.pkcs11.exceptions;

/**
 * Thrown when retrieving the type of an algorithm fails.
 */
public class AlgorithmTypeRetrievalException extends RuntimeException {

  /**
   * Constructs a new AlgorithmTypeRetrievalException with the specified detail message and cause.
   *
   * @param message the detail message, which provides information about the error condition.
   * @param cause the cause of the exception (which is saved for later retrieval by the {@link #getCause()} method).
   *              A {@code null} value is permitted, and indicates that the cause is nonexistent or unknown.
   */
  public AlgorithmTypeRetrievalException(String message, Throwable cause) {
    // A RuntimeException, so it passes through callers untouched; both message and cause are kept
    // as given.
    super(message, cause);
  }
}
