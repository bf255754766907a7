package tr.lormelix.pkcs11.exceptions;

/**
 * Exception thrown when the PKCS#11 library fails to initialize.
 */
public class PKCS11InitializationException extends RuntimeException {

  /**
   * Constructs a new {@code PKCS11InitializationException} with the specified detail message and cause.
   *
   * @param message the detail message, which provides information about the error condition.
   * @param cause the cause of the exception (which is saved for later retrieval by the
   *              {@link #getCause()} method).
   */
  public PKCS11InitializationException(String message, Throwable cause) {
    // A null cause is accepted and leaves getCause returning null; the message is kept as given.
    super(message, cause);
  }
}
