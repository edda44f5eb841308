package atg.repository;

/**
 * Stand-in for the container's repository failure.
 */
public class RepositoryException extends Exception {

  public RepositoryException(String pMessage) {
    super(pMessage);
  }

  public RepositoryException(Throwable pCause) {
    super(pCause);
  }
}
