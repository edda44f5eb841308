package atg.textsearch.indexing.executor;

/**
 * 
 * Interface definition for a class that listens for completion of an ExecuteJob ({@link ExecuteJob}).
 * 
 * @see ExecuteJob  
 */

public interface ExecuteJobListener {
	/**
	 * notifyListener runs on the pool thread that ran the ExecuteJob, after that job's executors
	 * are shut down, on both success and failure.
	 */
	public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/executor/ExecuteJobListener.java#3 $$Change: 1174377 $";
	
	/**
	 * Callback method invoked when an ExecuteJob has finished.
	 * 
	 * @param pExecuteJob - the ATG ExecuteJob ({@link ExecuteJob}) that has finished
	 */
	void notifyListener(ExecuteJob pExecuteJob);
	

}
