package atg.textsearch.indexing.executor;

import atg.nucleus.logging.ApplicationLogging;
import atg.nucleus.logging.ClassLoggingFactory;
import atg.textsearch.indexing.job.IndexingJob;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * An instance of ExecuteJob is a Runnable task that can be submitted
 * for execution to an IndexingExecutor ({@link IndexingExecutor}).
 * 
 * The class takes a single ATG IndexingJob, executes the Job, and returns.
 * Logic around orchestration of the processes lives in the IndexingJob. 
 * @description specialized Runnable class to manage index updates  
 * @see IndexingExecutor  
 */
public class ExecuteJob implements Runnable {
	public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/executor/ExecuteJob.java#3 $$Change: 1174377 $";

	/**
	 * An identification assigned to the ExecuteJob
	 */
	private String mID;
	/**
	 * An identification assigned to the ExecuteJob
	 */
	public String getID() {
		return mID;		
	}
	
	
	/**
	 * Logging service
	 */
	ApplicationLogging mLogging = ClassLoggingFactory.getFactory().getLoggerForClass(ExecuteJob.class);

	/**
	 * Returns the {@link ExecuteJob#mLogging}
	 */
	protected ApplicationLogging getLogging() {
		return mLogging;
	}
	
	/**
	 * ATG IndexingJob to execute
	 */
	private IndexingJob mIndexingJob;
	
	/**
	 * Returns the {@link ExecuteJob#mIndexingJob}
	 */
	public IndexingJob getIndexingJob() {
		return mIndexingJob;
	}
	/**
	 * Sets the {@link ExecuteJob#mIndexingJob}
	 * @param pIndexingJob ATG IndexingJob to execute
	 */
	public void setIndexingJob(IndexingJob pIndexingJob) {
		this.mIndexingJob = pIndexingJob;
	}

	/**
	 * ATG ExecuteJobListener that will be notified when job is finished
	 */
	private ExecuteJobListener mExecuteJobListener;
	
	/**
	 * Returns the {@link ExecuteJob#mExecuteJobListener}
	 */
	public ExecuteJobListener getExecuteJobListener() {
		return mExecuteJobListener;
	}
	/**
	 * Sets the {@link ExecuteJob#mExecuteJobListener}
	 */
	public void setExecuteJobListener(ExecuteJobListener pExecuteJobListener) {
		this.mExecuteJobListener = pExecuteJobListener;
	}

	/**
	 * JDK ExecutorService used to execute the ATG IndexingJob
	 */
	private ExecutorService mIndexingExecutorService;
	/**
	 * Returns the {@link ExecuteJob#mIndexingExecutorService}
	 */
	public ExecutorService getIndexingExecutorService() {
		return mIndexingExecutorService;
	}
	
	/**
	 * Constructor that sets the {@link ExecuteJob#mIndexingJob}
	 * @param pIndexingJob ATG IndexingJob to execute
	 */
	public ExecuteJob(IndexingJob pIndexingJob) {
		// The random UUID gives each wrapper a distinct ID, even when the same IndexingJob is
		// wrapped twice.
		mID =  UUID.randomUUID().toString();
		setIndexingJob(pIndexingJob);
		// Each ExecuteJob gets its own one-thread executor, so the IndexingJob runs on another
		// thread while run() waits on it. This executor serves only this job and is shut down at
		// the end of run().
		mIndexingExecutorService = Executors.newSingleThreadExecutor();
	}
	

	/**
	 * Execute the {@link ExecuteJob#mIndexingJob}
	 * @see IndexingExecutor
	 */
	@Override
	public void run() {
		
		// get the executing job and then start it
		IndexingJob indexJob = getIndexingJob();

		// submit this for execution		
		Future<?> executingFuture = getIndexingExecutorService().submit(indexJob);
	
		// Both failures are logged and not rethrown. run() then goes on to jobCompleted(), so the
		// listener is notified after success and after failure alike.
		try {
			log("Waiting on executing job to complete");		
			
			// NOTE: Future.get() blocks until the job has completed
			executingFuture.get();
			log("Executing job has completed.");					
        } catch (InterruptedException ie) {
        	logError("The indexing processes has been interrupted. ");
        	logError(ie.getMessage());
        } catch (ExecutionException ee) {
        	logError("The indexing execution has been interrupted. ");
        	logError(ee.getMessage());
        } finally {
    		log("Shutdown executor services");		
    		// shutdown() does not interrupt the running task. If this thread was interrupted while
    		// waiting, the IndexingJob may still be running when the listener is notified.
    		getIndexingExecutorService().shutdown();
        }
		jobCompleted();
	}

	/**
	 * Will notify the registered listener ({@link ExecuteJob#mExecuteJobListener}) of completion
	 * 
	 * @see ExecuteJobListener
	 */
	public void jobCompleted() {
		// When no listener is attached, completion is silent.
		if (null != getExecuteJobListener()) {
			getExecuteJobListener().notifyListener(this);
		}
	}

	/**
	 * Sets the {@link ExecuteJob#mExecuteJobListener}
	 * @param pExecuteJobListener
	 */
	public void attachListener(ExecuteJobListener pExecuteJobListener) {
		setExecuteJobListener(pExecuteJobListener);
	}
	
	/**
	 * Log a message using the {@link ExecuteJob#mLogging}
	 * @param pMessage message to log with DEBUG status
	 */
	public void log(String pMessage) {
		if (getLogging().isLoggingDebug()) {
			getLogging().logDebug(pMessage);
		}
	}
	/**
	 * Log a message using the {@link ExecuteJob#mLogging}
	 * @param pMessage message to log with ERROR status
	 */
	protected void logError(String pMessage) {
		getLogging().logError(pMessage);
	}

}
