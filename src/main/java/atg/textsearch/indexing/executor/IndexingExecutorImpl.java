package atg.textsearch.indexing.executor;

import atg.nucleus.logging.ApplicationLogging;
import atg.nucleus.logging.ClassLoggingFactory;
import atg.textsearch.indexing.job.IndexingJob;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *
 * This class handles processing of the changes by starting up one or more Executor
 * Threads to process the work, using its own thread pool
 * ({@link IndexingExecutorImpl#mIndexingExecutorService}).
 *
 * Contract for method used to start up {@link IndexingExecutorImpl} to process changes.
 * @see IndexingExecutor
 */
public class IndexingExecutorImpl implements IndexingExecutor {
	public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/executor/IndexingExecutorImpl.java#3 $$Change: 1174377 $";

	/**
	 * Logging service
	 */
	ApplicationLogging mLogging = ClassLoggingFactory.getFactory().getLoggerForClass(IndexingExecutorImpl.class);

	/**
	 * Returns the {@link IndexingExecutorImpl#mLogging}
	 */
	protected ApplicationLogging getLogging() {
		return mLogging;
	}

	/**
	 * JDK ExecutorService used to execute the ATG IndexingJob
	 */
	private ExecutorService mIndexingExecutorService;
	/**
	 * Returns the {@link IndexingExecutorImpl#mIndexingExecutorService}
	 */
	public ExecutorService getIndexingExecutorService() {
		return mIndexingExecutorService;
	}

	/**
	 * Create the Executor Service (if not already defined) so work can get submitted for processing
	 */
	@Override
	public void begin() {
		// create the index processing thread pool
		if (null == getIndexingExecutorService()) {
			log("Creating indexingExecutorService");
			// In this cached pool, each index call holds one thread that blocks in
			// ExecuteJob.run(). The job's own executor adds a second thread, and a monitor
			// scheduler adds a third; for example, three monitored jobs running at once use 9
			// threads.
			mIndexingExecutorService = Executors.newCachedThreadPool();
		}
	}

	/**
	 * @see IndexingExecutor
	 */
	@Override
	public void end() {
		// The field is not cleared after shutdown, so a later begin() will not create a new pool,
		// and the pool rejects any index() call made after end().
		if (null != getIndexingExecutorService()) {
			log("Shutdown indexingExecutorService");
			getIndexingExecutorService().shutdown();
		}
	}

	/**
	 * @see IndexingExecutor
	 */
	@Override
	public synchronized ExecuteJob index(IndexingJob pIndexingJobToExecute,
			IndexingJob pIndexingJobForMontoring) {
		// begin() must have run first, or the pool is null. synchronized makes creation and
		// submission atomic per call; it does not wait for the job to finish.
		ExecuteJob executeJob = new ExecuteWithMonitorJob(pIndexingJobToExecute,
				pIndexingJobForMontoring);
		log("Executing job with monitor");
		getIndexingExecutorService().execute(executeJob);
		return executeJob;
	}

	/**
	 * @see IndexingExecutor
	 */
	@Override
	public synchronized ExecuteJob index(IndexingJob pIndexingJobToExecute) {
		ExecuteJob executeJob = new ExecuteJob(pIndexingJobToExecute);
		log("Executing single job");
		getIndexingExecutorService().execute(executeJob);
		return executeJob;
	}

	/**
	 * Log a message using the {@link IndexingExecutorImpl#mLogging}
	 * @param pMessage message to log with DEBUG status
	 */
	protected void log(String pMessage) {
		if (getLogging().isLoggingDebug()) {
			getLogging().logDebug(pMessage);
		}
	}

	/**
	 * Log a message using the {@link IndexingExecutorImpl#mLogging}
	 * @param pMessage message to log with ERROR status
	 */
	protected void logError(String pMessage) {
		getLogging().logError(pMessage);
	}

}
