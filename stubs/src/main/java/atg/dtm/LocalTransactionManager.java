package atg.dtm;

import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Stand-in for the container's transaction manager: it only tracks a status per thread; the
 * repository stand-in writes each change on its own connection.
 */
public class LocalTransactionManager implements TransactionManager {

  private final ThreadLocal<Integer> mStatus = ThreadLocal.withInitial(() -> Status.STATUS_NO_TRANSACTION);

  public void begin() {
    mStatus.set(Status.STATUS_ACTIVE);
  }

  /**
   * Unlike JTA, commit never throws, even when rollback-only.
   */
  public void commit() {
    mStatus.set(Status.STATUS_NO_TRANSACTION);
  }

  public void rollback() {
    mStatus.set(Status.STATUS_NO_TRANSACTION);
  }

  public void setRollbackOnly() {
    mStatus.set(Status.STATUS_MARKED_ROLLBACK);
  }

  public int getStatus() {
    return mStatus.get();
  }

  public Transaction getTransaction() {
    return null;
  }

  public void setTransactionTimeout(int pSeconds) {
  }

  public Transaction suspend() {
    return null;
  }

  public void resume(Transaction pTransaction) {
  }
}
