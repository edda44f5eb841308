package atg.textsearch.indexing.job;

import atg.nucleus.logging.ApplicationLogging;
import atg.nucleus.logging.ClassLoggingFactory;
import atg.service.util.CurrentDate;
import atg.textsearch.indexing.IndexingEvent;
import atg.textsearch.indexing.IndexingOutputConfig;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import javax.sql.DataSource;

/**
 * IndexingJob defines the abstract methods and properties of a {@link IndexingJob}
 * which can be used to execute one or many operations and finally commit or rollback a {@link IndexingJob}
 * based on the operation/s execution inside the {@link IndexingJob} 
 */

public abstract class IndexingJob implements Runnable, IndexingJobCallback{

 public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/job/IndexingJob.java#3 $$Change: 1174377 $";  

  /**
   * Logger
   */
  ApplicationLogging mLogging  =  ClassLoggingFactory.getFactory().getLoggerForClass(IndexingJob.class);
  
  /**
   * Subclasses log through this getter; all jobs share the IndexingJob class logger.
   */
  protected ApplicationLogging getLogging()
  {
    return mLogging;
  }


  /**
   * DataSource providing access to the source database of the Indexing Job 
   */			
  private DataSource mDatasource;  	

  public DataSource getDatasource()
  {
    return this.mDatasource;
  }

  public void setDatasource(DataSource pDatasource)
  {
    this.mDatasource = pDatasource;
  }

  /*
   * Accessors
   *
   * IndexingOutputConfig
   **********************/

  /**
   * IndexingOutputConfig (IOC) holds te properties configured 
   * for the current {@link IndexingJob}
   */	
  private IndexingOutputConfig mIOC;

  public IndexingOutputConfig getIndexingOutputConfig()
  {
    return this.mIOC;
  }

  public void setIndexingOutputConfig(IndexingOutputConfig pIOC)
  {
    this.mIOC = pIOC;
  }

  /*
   * Accessors
   *
   * Operations
   *********************/

  /**
   * Map of operations with their names, these operations
   * should be either one of the preconfigured indexing
   * operations or builtin JDBC/SQL operations (Insert, 
   * Update, Delete, Select) 
   */
  private Map<String, String> mOperations;

  public void setOperations(Map<String,String> pOperations)
  {
    this.mOperations = pOperations;
  }

  public Map<String, String> getOperations()
  {
    return this.mOperations;
  }  


  /*
   * Accessors
   *
   * Rollback Operations
   **********************/

  /**
   * Map of Rollback operations with their names, these operations
   * should be either one of the preconfigured indexing
   * operations or builtin JDBC/SQL operations (Insert, 
   * Update, Delete, Select) 
   */
  private Map<String, String> mRollbackOperations;

  public void setRollbackOperations(Map<String,String> pRollbackOperations)
  {
    this.mRollbackOperations = pRollbackOperations;
  }

  public Map<String, String> getRollbackOperations()
  {
    return this.mRollbackOperations;
  }     

  /*
   * Accessors
   *
   * StartTime
   **********************/
  private Date mStartTime;

  public Date getStartTime()
  {
    return this.mStartTime;
  }

  public void setStartTime(Date pStartTime)
  {
    this.mStartTime = pStartTime;
  }

  /*
   * Accessors
   *
   * EndTime
   **********************/
  private Date mEndTime;

  public Date getEndTime()
  {
    return this.mEndTime;
  }

  public void setEndTime(Date pEndTime)
  {
    this.mEndTime = pEndTime;
  }	  	

  /*
   * Accessors
   *
   * IndexingJobState
   ******************/
  private IndexingJobState mIndexingJobState = IndexingJobState.READY_TO_RUN;

  public IndexingJobState getIndexingJobState()
  {
    return this.mIndexingJobState;
  }

  public void setIndexingJobState(IndexingJobState pIndexingJobState)
  {
    this.mIndexingJobState = pIndexingJobState;
  }

  /*
   * Accessors
   *
   * IndexingEvent
   ******************/
  private IndexingEvent mIndexingEvent = IndexingEvent.NOT_DEFINED;

  public IndexingEvent getIndexingEvent()
  {
    return this.mIndexingEvent;
  }

  public void setIndexingEvent(IndexingEvent pIndexingEvent)
  {
    this.mIndexingEvent = pIndexingEvent;
  }


  /*
   * Accessors
   *
   * CurrentDate
   ******************/
  private CurrentDate mCurrentDate;

  public CurrentDate getCurrentDate()
  {
    return this.mCurrentDate;
  }

  public void setCurrentDate(CurrentDate pCurrentDate)
  {
    this.mCurrentDate = pCurrentDate;
  }

  /*
   * Accessors
   *
   * NotificationsEnabled
   ******************/
  private boolean mNotificationsEnabled = true;

  public boolean isNotificationsEnabled()
  {
    return this.mNotificationsEnabled;
  }

  public void setNotificationsEnabled(boolean pNotificationsEnabled)
  {
    this.mNotificationsEnabled = pNotificationsEnabled;
  }


  /*
   * Constructor
   */

  /**
   * @param pIOC	The {@link IndexingOutputConfig} object used to create an {@link IndexingJob}
   */
  public IndexingJob(IndexingOutputConfig pIOC)
  {
    super();
    this.setIndexingOutputConfig(pIOC); //parent IOC
  }

  /* To chain IndexingJobs */

  private IndexingJob mChildIndexingJob;
  private IndexingJob mParentIndexingJob;

  public IndexingJob getChild()
  {
    return this.mChildIndexingJob;
  }

  /**
   * Links both ways: the child gets this job as its parent, which fail() uses to roll back upward.
   * Passing null throws. Returns the child so calls can be chained.
   */
  public IndexingJob setChild(IndexingJob pChildIndexingJob)
  {
    this.mChildIndexingJob = pChildIndexingJob;
    this.getChild().setParent(this);
    return this.getChild();
  }

  public IndexingJob getParent()
  {
    return this.mParentIndexingJob;
  }

  public void setParent(IndexingJob pParentIndexingJob)
  {
    this.mParentIndexingJob = pParentIndexingJob;
  }

  /*
   * Methods
   */

  

  /**
   * Adds the provided message, prefixed with the current time, to the
   * indexing info of the {@link IndexingOutputConfig}, if notifications
   * are enabled.
   *
   * @param pMessage  message to be logged.
   */
  protected void logStep(String pMessage)
  {
    if (this.isNotificationsEnabled())
    {
      // Needs the current date service to be set whenever notifications are enabled.
      String vMessage = this.getCurrentDate().getTimeAsDate() + " " + pMessage;
      this.getIndexingOutputConfig().getIndexingInfo().addMessage(vMessage);
    }
  }

  /**
   * Logs the provided message to the Atg logger.
   * Logging is only done if the logger is configured for Debug.
   *
   * @param pMessage  message to be logged.
   */
  protected void log(String pMessage)
  {
    // Debug messages are dropped unless the logger has debug enabled; errors go through logError
    // regardless.
    if (this.getLogging().isLoggingDebug())
    {
      this.getLogging().logDebug(pMessage);
    }
  }  

  /**
   * Logs the provided message to the Atg logger.
   *
   * @param pMessage  error message to be logged.
   */
  protected void logError(String pMessage)
  {
    this.getLogging().logError(pMessage);
  }
  
  /**
   * Obtains a connection from the IndexingJob datasource, that should be the 
   * reference datasource, as well the dataource in where the 
   * indexing jobs is executed
   * 
   * @return the {@link java.sql.Connection} obtained from the datasource
   * 
   * @throws SQLException 
   */
  public Connection getConnection() throws SQLException
  {
    // Requires the datasource to be set; each call opens a new connection that the caller must
    // close.
    return this.getDatasource().getConnection();	
  }  
  

  /**
   * An IndexingJob will provide a behavior on the process method
   * to be run by the notifier in the processing step of the IndexingJob life cycle
   * e.g analyze, process, success, rollback and fail.
   */
  public abstract void process();
  
	
  /**
   * Implementation of the notify method defined in the {@link atg.textsearch.indexing.job.IndexingJobCallback}
   * interface. Allows for notification steps from other source defined in the {@link atg.textsearch.indexing.job.IndexingJobCallback} interface
   */
  public void notify(String pValue)
  {
    //Empty method
  }
  
  /**
   * IndexingJob methods that can be individually overriden by any of its 
   * concrete implementations (subclasses) allowing for this rollback method 
   * to be the rollback of the operation or job, if the rollback is for the 
   * job, then the implementation should contain the way to reverse all the 
   * operations inside the job
   */
  public void rollback()
  {
    // IndexingJob will simply fail because there is no other
    // default operation ordering of the logic when the rollback 
    // in the context of the IndexingJob is reached 
    // e.g (process, success, rollback, fail).  
	  
    // if a rollback step is required for an IndexingJob then the 
    // implementation of this method could provide for the process 
    // required when a rollback is required for this particular
    // indexing job
    this.fail();
  }

  /**
   * IndexingJob processing methods for Indexing Jobs will be rolled out by the 
   * registered indexing job notifier. The notifier's implementation will execute
   * the following methods on every IndexingJob running the steps defined for 
   * Indexing Job processing.
   * 
   */
  protected void running()
  {
    log("Indexing Job RUNNING");
    // Start time and RUNNING state are set first, before any work, so a job that stops early still
    // shows as running with a start time.
    this.setStartTime(this.getCurrentDate().getTimeAsDate());
    this.setIndexingJobState(IndexingJobState.RUNNING);
  }

  /**
   * On success the next job in the chain runs on the same thread, so a whole chain runs depth
   * first inside the first process() call.
   */
  protected void success()
  {
    log("Indexing Job completed with SUCCESS");
    this.setEndTime(this.getCurrentDate().getTimeAsDate());
    this.setIndexingJobState(IndexingJobState.SUCCESS); 
    if (null != this.getChild())
    {
      this.getChild().process();
    }
  }	

  /**
   * On failure the parent is rolled back; a parent whose rollback calls fail() passes this upward,
   * so one failure undoes the chain back to its head.
   */
  protected void fail()
  {
    log("Indexing Job completed with FAIL");
    this.setEndTime(this.getCurrentDate().getTimeAsDate());
    this.setIndexingJobState(IndexingJobState.FAIL);
    if (null != this.getParent())
    {
      this.getParent().rollback();
    }
  }	
  	
  // Retrieves the last IndexingJob in the chain  
  public IndexingJob getLastIndexingJobInChain()
    
  {
    return this.doGetLastIndexingJobInChain(this);
  }
  
  
  /**
   * Follows child links until one has no child; a loop in the chain would recurse without end.
   */
  private IndexingJob doGetLastIndexingJobInChain(IndexingJob pIndexingJob)
  {
	return (null == pIndexingJob.getChild() ? pIndexingJob : this.doGetLastIndexingJobInChain(pIndexingJob.getChild()));
  }
  
}
