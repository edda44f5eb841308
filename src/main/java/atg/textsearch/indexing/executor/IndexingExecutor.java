package atg.textsearch.indexing.executor;

import atg.textsearch.indexing.job.IndexingJob;

/**
 * 
 * @description this interface defines the contract for methods used to start up {@link IndexingExecutorImpl} to process indexing changes. 
 */
public interface IndexingExecutor {
	/**
	 * begin() must precede index(). index() hands the job to the pool before returning it, so a
	 * listener attached to the returned ExecuteJob can miss a job that finishes first.
	 */
	public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/executor/IndexingExecutor.java#3 $$Change: 1174377 $";
	
	/**
	 * Create the Executor Service (if not already defined) so work can get submitted for processing 
	 */
	void begin();

	/**
	 * Shutdown the Executor Service (if defined)
	 */
	void end();

	/**
	 * Execute the given IndexingJob ({@link IndexingJob})
	 * @param pIndexingJobToExecute the IndexingJob to be scheduled for execution
	 * @param pIndexingJobForMontoring the IndexingJob to be scheduled for montoring
	 * @return A class implementation of the interface Runnable ({@link ExecuteJob})
	 */
	ExecuteJob index(IndexingJob pIndexingJobToExecute, IndexingJob pIndexingJobForMontoring);

	/**
	 * Execute the given IndexingJob
	 * @param pIndexingJobToExecute the IndexingJob to be executed 
	 * @return A class implementation of the interface Runnable ({@link ExecuteJob})
	 */
	ExecuteJob index(IndexingJob pIndexingJobToExecute);


}
