package tr.lormelix.pkcs11.exceptions;

/**
 * Signals errors encountered while retrieving attributes of a PKCS#11 object.
 */
public class AttributeRetrievalException extends RuntimeException {

  /**
   * Constructs a new AttributeRetrievalException with the specified detail message and cause.
   *
   * @param message the detail message, which provides information about the error condition.
   * @param cause the cause of the exception (which is saved for later retrieval by the {@link #getCause()} method).
   *              A {@code null} value is permitted, and indicates that the cause is nonexistent or unknown.
   */
  public AttributeRetrievalException(String message, Throwable cause) {
    // Carries the underlying failure as its cause, and being unchecked it needs no throws clause
    // on callers.
    super(message, cause);
  }
}
