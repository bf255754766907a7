package tr.lormelix.pkcs11.exceptions;

/**
 * Thrown when there is an error in retrieving device information.
 */
public class DeviceInfoRetrievalException extends RuntimeException {

  /**
   * Constructs a new DeviceInfoRetrievalException with the specified detail message and cause.
   *
   * @param message the detail message, which provides information about the error condition.
   * @param cause the cause of the exception (which is saved for later retrieval by the {@link #getCause()} method).
   *              A {@code null} value is permitted, and indicates that the cause is nonexistent or unknown.
   */
  public DeviceInfoRetrievalException(String message, Throwable cause) {
    // Both message and cause go straight to RuntimeException, so nothing is changed or added here.
    super(message, cause);
  }
}
