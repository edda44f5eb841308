package atg.textsearch.indexing.job;

import atg.textsearch.indexing.IndexingOutputConfig;
import atg.textsearch.indexing.operation.DatabaseOperation;
import atg.textsearch.indexing.operation.DatabaseOperationException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * DatabaseIndexingJob provides the ability to execute an {@link atg.textsearch.indexing.operation.DatabaseOperation}.
 */
public abstract class DatabaseIndexingJob extends IndexingJob {

  public static final String COMPLETED = "COMPLETED";
  public static final String STARTED = "STARTED";
  public static final String FAILED = "FAILED";
 public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/job/DatabaseIndexingJob.java#2 $$Change: 1174377 $";
  
  
  private DatabaseOperation mDatabaseOperation = null;

  
  /*
   * Accessors
   */
  /**
   * @param pDatabaseOperation the {@link DatabaseOperation} to set
   */
  public void setDatabaseOperation(DatabaseOperation pDatabaseOperation) {
    this.mDatabaseOperation = pDatabaseOperation;
  }

  /**
   * @return the {@link DatabaseOperation} to execute the database operation
   */
  public DatabaseOperation getDatabaseOperation() {
    return this.mDatabaseOperation;
  }
  
  /*
   * Constructors
   */
  /**
   * @param pIOC the {@link IndexingOutputConfig} to use to process this {@link IndexingJob}
   */
  public DatabaseIndexingJob(IndexingOutputConfig pIOC) {
    super(pIOC);
  }

  /**
   * @param pIOC the {@link IndexingOutputConfig} to use to process this {@link IndexingJob}
   * @param pDatabaseOperation the {@link DatabaseOperation} to set
   */
  public DatabaseIndexingJob(IndexingOutputConfig pIOC, DatabaseOperation pDatabaseOperation) {
    super(pIOC);
    this.setDatabaseOperation(pDatabaseOperation);
  }



  /**
   * Opens a connection with auto-commit off, so the operation runs inside one transaction that
   * doCommit or doRollback must end.
   */
  protected Connection doGetConnection() throws SQLException{
    return doGetConnection(false);
  }


  /**
   * Every call takes a new connection from the datasource; the caller owns it and must close it.
   */
  protected Connection doGetConnection(boolean pAutoCommit) throws SQLException{
    
    Connection vConnection = this.getConnection();
    vConnection.setAutoCommit(pAutoCommit);
    return vConnection;
  }


  protected void doCommit(Connection pConnection) throws SQLException
  {
    pConnection.commit();
    // The COMPLETED step is recorded only after commit returns, so a failed commit never logs
    // completion.
    this.logStep(COMPLETED + "\t" + this.getDatabaseOperation().getMessage());
  }

  /**
   * A null connection is accepted and only logged, so this can run in finally blocks when the
   * connection was never obtained.
   */
  protected void doCloseConnection(Connection pConnection) throws SQLException{
    this.log("Closing connecton for \t" + this.getDatabaseOperation().getName());
    if (null != pConnection)
    {
      pConnection.close();      
    }
    else
    {
      this.log("Connecton NULL for \t" + this.getDatabaseOperation().getName());
    }
    this.log("Closed connecton for \t" + this.getDatabaseOperation().getName());
  }

  protected void doExecute(Connection pConnection) throws DatabaseOperationException{
    this.logStep(STARTED + "\t" + this.getDatabaseOperation().getMessage());
    // A timeout of -1 or lower means no JDBC query timeout is passed; 0 and above are passed to
    // the operation as is.
    if (this.getIndexingOutputConfig().getJdbcQueryTimeout() > -1)
    {
      this.getDatabaseOperation().execute(pConnection, this.getIndexingOutputConfig().getJdbcQueryTimeout());
    }
    else
    {
      this.getDatabaseOperation().execute(pConnection);
    }
  }

  /**
   * Same timeout rule as doExecute, but the operation gets a callback that it may call with values
   * as it walks its results.
   */
  protected void doExecute(Connection pConnection, IndexingJobCallback pCallback) throws DatabaseOperationException{
    if (this.getIndexingOutputConfig().getJdbcQueryTimeout() > -1)
    {
      this.getDatabaseOperation().execute(pConnection, this.getIndexingOutputConfig().getJdbcQueryTimeout(), pCallback);
    }
    else
    {
      this.getDatabaseOperation().execute(pConnection, pCallback);
    }
  }

  
  /**
   * Logs the cause before rolling back; the log step reads pException, so it must not be null.
   */
  protected void doRollback(Connection pConnection, Exception pException) throws SQLException, DatabaseOperationException{
    this.logStep("Error in operation, performing a rollback.");
    this.logStep("Error description " + pException.getMessage());
    // The connection may not have been obtained at all
    if (null != pConnection)
    {
      pConnection.rollback();
    }
  
  }

  /**
   *  Rolls back the {@link DatabaseOperation} on an auto-commit connection,
   *  then closes the connection and marks this job as failed.
   */
  public void rollback()
  {
    Connection vConnection = null;
    try
    {
      // The reverse operation runs on an auto-commit connection, so each of its statements commits
      // on its own, apart from the failed transaction.
      vConnection = this.doGetConnection(true);
      this.getDatabaseOperation().rollback(vConnection);
    }
    catch (java.sql.SQLException sqe)
    {
      this.logError("ERROR rolling back " + this.getDatabaseOperation().getName());
      this.logError(sqe.getMessage());
    }
    catch (DatabaseOperationException doe)
    {
      this.logError("ERROR rolling back " + this.getDatabaseOperation().getName());
      this.logError(doe.getMessage());
    }
    finally
    {
      try
      {
        this.doCloseConnection(vConnection);
      }
      catch (SQLException doNothing) {}
      // fail() runs even when the reverse operation throws, so the job always ends in FAIL and the
      // parent in the chain is still rolled back.
      this.fail();
    }
  }
  
  /**
   * Implementation of the fail method defined in the {@link IndexingJob}
   * parent class.
   */
  protected void fail()
  {
    super.fail();
  }
  
	
  /**
   * Implementation of the notify method defined in the {@link atg.textsearch.indexing.job.IndexingJobCallback}
   * interface. Allows for notification steps from {@link DatabaseOperation}s
   */
  public void notify(String pValue)
  {
    // Prefixes each value with the operation message so progress lines in the indexing info show
    // which operation produced them.
    this.logStep(this.getDatabaseOperation().getMessage() + " " + pValue);
  }
  

}
