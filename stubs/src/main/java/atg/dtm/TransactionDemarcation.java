package atg.dtm;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

/**
 * Stand-in for the container's transaction demarcation: begin starts a transaction when none is
 * active on the thread, end commits the one it began.
 */
public class TransactionDemarcation {

  private TransactionManager mTransactionManager;
  private boolean mBegan;

  public void begin(TransactionManager pTransactionManager, int pMode) throws TransactionDemarcationException {
    // pMode is ignored, unlike in the container's class.
    mTransactionManager = pTransactionManager;
    try {
      if (pTransactionManager.getStatus() == Status.STATUS_NO_TRANSACTION) {
        pTransactionManager.begin();
        mBegan = true;
      }
    } catch (Exception e) {
      throw new TransactionDemarcationException(e);
    }
  }

  public void end() throws TransactionDemarcationException {
    if (mBegan) {
      mBegan = false;
      try {
        mTransactionManager.commit();
      } catch (Exception e) {
        throw new TransactionDemarcationException(e);
      }
    }
  }
}
