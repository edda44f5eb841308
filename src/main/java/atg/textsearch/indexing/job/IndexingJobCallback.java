package atg.textsearch.indexing.job;

/**
 * Callback used to pass notification values to an {@link IndexingJob}.
 */
public interface IndexingJobCallback {

  /**
   * Implemented by IndexingJob, so any job can be passed as the callback to a database operation.
   */
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/job/IndexingJobCallback.java#2 $$Change: 1174377 $";
  
  /**
   * Hook added to allow notification during the processing  
   * of a {@link atg.textsearch.indexing.operation.DatabaseOperation} by an {@link IndexingJob}
   * 
   * @param pValue Value extracted from a {@link java.sql.ResultSet} walking it.
   */
  public void notify(String pValue);
  

}
