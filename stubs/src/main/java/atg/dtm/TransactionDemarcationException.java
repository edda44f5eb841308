package atg.dtm;

/**
 * Stand-in for the container's transaction demarcation failure.
 */
public class TransactionDemarcationException extends Exception {

  public TransactionDemarcationException(Throwable pCause) {
    super(pCause);
  }
}
