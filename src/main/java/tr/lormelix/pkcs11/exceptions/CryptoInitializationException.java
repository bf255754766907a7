package tr.lormelix.pkcs11.exceptions;

/**
 * Exception thrown when cryptographic operations cannot be initialized.
 */
public class CryptoInitializationException extends RuntimeException {

  /**
   * Constructs a new {@code CryptoInitializationException} with the specified detail message and cause.
   *
   * @param message the detail message, which provides information about the error condition.
   * @param cause the cause of the exception (which is saved for later retrieval by the
   *              {@link #getCause()} method).
   */
  public CryptoInitializationException(String message, Throwable cause) {
    // A null cause is accepted, in which case getCause returns null; message and cause pass
    // through unchanged.
    super(message, cause);
  }

}
