/*
 * Runs one DatabaseOperation as a single JDBC transaction: it connects with auto-commit off,
 * executes with the configured query timeout when that is above -1, commits, closes, then hands
 * off to the child job. On a SQLException or DatabaseOperationException it rolls back the open
 * transaction and then calls rollback(). That call runs the operation's own rollback on a fresh
 * auto-commit connection before marking the job failed.
 */
package atg.textsearch.indexing.job;

import atg.textsearch.indexing.IndexingOutputConfig;
import atg.textsearch.indexing.operation.DatabaseOperation;
import atg.textsearch.indexing.operation.DatabaseOperationException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Executes a {@link DatabaseOperation} inside a transaction, committing on
 * success and rolling back on failure.
 */
public class TransactionalIndexingDatabaseOperationJob extends DatabaseIndexingJob {

  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/job/TransactionalIndexingDatabaseOperationJob.java#2 $$Change: 1174377 $";

  /**
   * Constructor for a transactional indexing job.
   * 
   * @param pIOC
   */
  public TransactionalIndexingDatabaseOperationJob(IndexingOutputConfig pIOC) {
    super(pIOC);
  }

  /**
   * @param pIOC
   * @param pDatabaseOperation
   */
  public TransactionalIndexingDatabaseOperationJob(IndexingOutputConfig pIOC, DatabaseOperation pDatabaseOperation) {
    super(pIOC, pDatabaseOperation);
  }

  public void run() {
    this.process();
  }

  public void process() {
    this.running();
    if (null == this.getDatabaseOperation()) {
      this.logError("There must be a Database Operation defined.");
      return;
    }
    Connection vConnection = null;
    try {
      // This overload turns auto-commit off, so nothing the operation writes is visible to other
      // connections until doCommit.
      vConnection = this.doGetConnection();

      this.doExecute(vConnection);
      this.doCommit(vConnection);
      this.doCloseConnection(vConnection);

      this.success();
    } catch (SQLException aSQLE) {
      this.logError(aSQLE.getMessage());

      try {
        // vConnection is still null if obtaining it failed; doRollback and doCloseConnection both
        // skip the null case.
        this.doRollback(vConnection, aSQLE);
        this.doCloseConnection(vConnection);
        this.rollback();
      } catch (SQLException sqleRollback) {
        this.logError(sqleRollback.getMessage());
      } catch (DatabaseOperationException doeRollback) {
        this.logError(doeRollback.getMessage());
      }
      // Reached even when the rollback steps throw, so the state ends as FAIL and the parent is
      // asked to roll back.
      this.fail();
    } catch (DatabaseOperationException doe) {
      this.logError(doe.getMessage());
      
      try {
        this.doRollback(vConnection, doe);
        this.doCloseConnection(vConnection);
        this.rollback();
      } catch (SQLException sqleRollback) {
        this.logError(sqleRollback.getMessage());
      } catch (DatabaseOperationException doeRollback) {
        this.logError(doeRollback.getMessage());
      }
      this.fail();
    } finally {
      try {
        // Runs after every path. A null connection is only logged, and closing a connection that
        // is already closed is a no-op under JDBC.
        this.doCloseConnection(vConnection);
      } catch (SQLException sqle) {
      }
    }
  }
}
