package atg.textsearch.indexing.job;

/**
 * Enumeration defining IndexingJobStates.
 * 
 * Provides the ability to know the specific state of a {@link IndexingJob}
 * at any point in time.
 */
public enum IndexingJobState {
	/**
	 * Codes go from -1 for not started up to 2 for failed. The setters change the shared enum
	 * constant for every job.
	 */
	READY_TO_RUN(-1, "ready to run"),
	RUNNING(0, "running"),
	SUCCESS(1, "successfully completed"),
	FAIL(2, "failed to complete");
	
	
	private int mCode;
	private String mLabel;
	
	public int getCode()
	{
		return mCode;
	}
	
	
	public void setCode(int pCode)
	{
		this.mCode = pCode;
	}
	
	
	public String getLabel()
	{
		return mLabel;
	}
	
	public void setLabel(String pLabel)
	{
		this.mLabel = pLabel;
	}
	
	private IndexingJobState(int pCode, String pLabel)
	{
		this.mCode = pCode;
		this.mLabel = pLabel;
	}
}
