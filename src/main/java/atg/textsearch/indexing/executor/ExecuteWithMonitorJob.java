package atg.textsearch.indexing.executor;

import atg.textsearch.indexing.job.IndexingJob;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * This runs the indexing job the same way ExecuteJob does. While it runs, a second job runs on a
 * fixed schedule; with the defaults, the first run is 2 seconds in, then every 2 seconds.
 */
public class ExecuteWithMonitorJob extends ExecuteJob {
	public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/executor/ExecuteWithMonitorJob.java#3 $$Change: 1174377 $";

	/**
	 * JDK ScheduledExecutorService used to execute the monitoring IndexingJob
	 * at regular intervals 
	 */
	private ScheduledExecutorService indexingSchedulerService;
	/**
	 * Returns the {@link ExecuteWithMonitorJob#indexingSchedulerService}
	 */
	public ScheduledExecutorService getScheduledExecutorService() {
		return indexingSchedulerService;
	}

	/**
	 * the time to delay first execution of periodic runs. Defined in seconds
	 */
	private long monitorInitialDelay = 2;	
	/**
	 * Values are in seconds. Both delays are read only when run() starts. scheduleAtFixedRate
	 * rejects a period of zero or less.
	 */
	public long getMonitorInitialDelay() {
		return monitorInitialDelay;
	}
	public void setMonitorInitialDelay(long monitorInitialDelay) {
		this.monitorInitialDelay = monitorInitialDelay;
	}
	
	
	/**
	 * the period in seconds between successive runs.
	 */
	private long monitorDelayBetweenRuns = 2;

	/**
	 * Returns the {@link ExecuteWithMonitorJob#monitorDelayBetweenRuns}
	 */
	public long getMonitorDelayBetweenRuns() {
		return monitorDelayBetweenRuns;
	}
	/**
	 * Sets the {@link ExecuteWithMonitorJob#monitorDelayBetweenRuns}
	 * @param monitorDelayBetweenRuns {@link ExecuteWithMonitorJob#monitorDelayBetweenRuns}
	 */
	public void setMonitorDelayBetweenRuns(int monitorDelayBetweenRuns) {
		this.monitorDelayBetweenRuns = monitorDelayBetweenRuns;
	}

	/**
	 * An ATG IndexingJob that defines the job responsible for monitoring
	 * the status of the index job which will be executed through the {@link ExecuteJob#mIndexingJob}
	 * this Job will run at a fixed time intervals specified through {@link ExecuteWithMonitorJob#monitorInitialDelay}
	 * and {@link ExecuteWithMonitorJob#monitorDelayBetweenRuns}
	 */
	private IndexingJob mMonitorJob;
	public IndexingJob getMonitorJob() {
		return mMonitorJob;
	}

	public void setMonitorJob(IndexingJob pMonitorJob) {
		this.mMonitorJob = pMonitorJob;
	}

	public ExecuteWithMonitorJob(IndexingJob executeJob, IndexingJob monitorJob) {
		super(executeJob);
		this.mMonitorJob = monitorJob;
		// A separate single-thread scheduler keeps monitor runs off the indexing thread, and
		// monitor runs never overlap each other.
		indexingSchedulerService = Executors.newSingleThreadScheduledExecutor();
	}
	
	/**
	 * Execute the {@link ExecuteJob#mIndexingJob}
	 * @see IndexingExecutor
	 */
	@Override
	public void run() {
		// get the executing job
		IndexingJob executeJob = getIndexingJob();
		// get the monitor job
		IndexingJob monitorJob = getMonitorJob();

		// submit this for execution
		Future<?> executingFuture = getIndexingExecutorService().submit(executeJob);
		
		// submitted at a fixed rate
		ScheduledFuture<?> monitorFuture = getScheduledExecutorService().scheduleAtFixedRate(
				monitorJob, getMonitorInitialDelay(),
				getMonitorDelayBetweenRuns(), TimeUnit.SECONDS);
		try {
			log("Waiting on executing job to complete");		
			
			// NOTE: Future.get() blocks until the job has completed
			executingFuture.get();
			log("Executing job has completed.");
			// cancel(false) lets a monitor run already in progress finish and only stops later
			// runs. It is skipped when get() throws, but shutting down the scheduler in finally
			// also drops pending periodic runs under the default scheduler policy.
			log("Stop the monitor job.");
			// stop the monitor job
			monitorFuture.cancel(false);
        } catch (InterruptedException ie) {
        	logError("The indexing processes has been interrupted. ");
        	logError(ie.getMessage());
        } catch (ExecutionException ee) {
        	logError("The indexing execution has been interrupted. ");
        	logError(ee.getMessage());
        } finally {
    		log("Shutdown executor services");		
    		getIndexingExecutorService().shutdown();
        	getScheduledExecutorService().shutdown();
        	
        }
		jobCompleted();
	}

}
