package tr.lormelix.pkcs11.exceptions;

/**
 * Represents an exception related to the management of devices.
 */
public class DeviceManagerException extends RuntimeException {

  /**
   * Constructs a new DeviceManagerException with the specified detail message and cause.
   *
   * @param message the detail message, which provides information about the error condition.
   * @param cause the cause of the exception (which is saved for later retrieval by the {@link #getCause()} method).
   *              A {@code null} value is permitted, and indicates that the cause is nonexistent or unknown.
   */
  public DeviceManagerException(String message, Throwable cause) {
    // Unchecked wrapper that keeps the original exception as its cause; a null cause is permitted.
    super(message, cause);
  }
}
