package tr.lormelix.pkcs11.exceptions;

/**
 * Thrown when an error occurs during the verification of a signature.
 */
public class SignatureVerificationException extends RuntimeException {

  /**
   * Constructs a new SignatureVerificationException with the specified detail message and cause.
   *
   * @param message the detail message, which provides information about the error condition.
   * @param cause the cause of the exception (which is saved for later retrieval by the {@link #getCause()} method).
   *              A {@code null} value is permitted, and indicates that the cause is nonexistent or unknown.
   */
  public SignatureVerificationException(String message, Throwable cause) {
    // Being a RuntimeException, it needs no throws clause, and getCause returns whatever cause was
    // passed in.
    super(message, cause);
  }
}
