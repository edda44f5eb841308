package atg.nucleus;

/**
 * Stand-in for the container's service start/stop failure.
 */
public class ServiceException extends Exception {

  public ServiceException(Throwable pCause) {
    super(pCause);
  }
}
