package tr.lormelix.pkcs11.exceptions;

/**
 * Thrown to indicate invalid or inappropriate input data.
 */
public class InvalidInputException extends IllegalArgumentException {

  /**
   * Constructs a new InvalidInputException with the specified detail message.
   *
   * @param message the detail message, which provides information about the reason for the exception.
   */
  public InvalidInputException(String message) {
    // Subclasses IllegalArgumentException, so existing handlers for that type also catch it; it
    // carries no cause.
    super(message);
  }
}
