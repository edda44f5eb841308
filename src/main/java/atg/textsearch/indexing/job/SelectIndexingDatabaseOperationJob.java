/*
 * Runs one DatabaseOperation on an auto-commit connection and passes the job itself as the
 * IndexingJobCallback, so each value the operation reports is logged through notify. On success
 * the child job runs next; on failure the state becomes FAIL and the parent is asked to roll back.
 */
package atg.textsearch.indexing.job;

import atg.textsearch.indexing.IndexingOutputConfig;
import atg.textsearch.indexing.operation.DatabaseOperation;
import atg.textsearch.indexing.operation.DatabaseOperationException;

import java.sql.Connection;
import java.sql.SQLException;

public class SelectIndexingDatabaseOperationJob extends DatabaseIndexingJob {
	
 public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/job/SelectIndexingDatabaseOperationJob.java#2 $$Change: 1174377 $";
  
  /**
   * Constructor for a select indexing job.
   * @param pIOC The given Indexing Output Configuration used to construct the select indexing job.
   */
  public SelectIndexingDatabaseOperationJob(IndexingOutputConfig pIOC)
  {
    super(pIOC);
  }
  
  /**
   * @param pIOC
   * @param pDatabaseOperation
   */
  public SelectIndexingDatabaseOperationJob(IndexingOutputConfig pIOC, DatabaseOperation pDatabaseOperation)
  {
    super(pIOC, pDatabaseOperation);
  }

  
  public void run()
  { 
    this.process();
  }

  
  public void process()
  {
    this.running();
    if (null == this.getDatabaseOperation())
    {
      this.logError("There must be a Database Operation defined.");
      return;
    }
    Connection vConnection = null;
    try
    {
      // Auto-commit is on because nothing here is committed or rolled back explicitly.
      vConnection = this.doGetConnection(true);
      
      this.doExecute(vConnection, this);
      // The connection is closed before success() because success() runs the child job's process
      // synchronously, so it is not held open through the rest of the chain.
      this.doCloseConnection(vConnection);
      this.success();
      
    }
    catch (SQLException aSQLE)
    {
      this.logError(aSQLE.getMessage());
      this.fail();
    }
    catch (DatabaseOperationException doe)
    {
      this.logError(doe.getMessage());
      this.fail();
    }
    finally
    {
      try
      {
        // This covers exits through an exception. After the normal path it is a second close,
        // which JDBC treats as a no-op.
        if (null != vConnection)
        {
          vConnection.close();
        }
      }
      catch (SQLException sqle) {}
    }
  }		
}
