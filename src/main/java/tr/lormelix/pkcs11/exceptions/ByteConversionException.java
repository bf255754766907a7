package tr.lormelix.pkcs11.exceptions;

/**
 * Signals errors encountered during byte conversion operations.
 */
public class ByteConversionException extends RuntimeException {

  /**
   * Constructs a new ByteConversionException with the specified detail message and cause.
   *
   * @param message the detail message, which provides more information about the error condition.
   * @param cause the cause of the exception (which is saved for later retrieval by the {@link #getCause()} method).
   *              A {@code null} value is permitted, and indicates that the cause is nonexistent or unknown.
   */
  public ByteConversionException(String message, Throwable cause) {
    // Unchecked wrapper; the original exception stays available through getCause, and a null cause
    // is allowed.
    super(message, cause);
  }
}
