package atg.textsearch.indexing.job;

import atg.textsearch.indexing.IndexingOutputConfig;

/**
 * A job that does nothing when run; as it never calls success(), a child set on it never runs.
 */
public class InsertIndexingJob extends IndexingJob {

  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/job/InsertIndexingJob.java#3 $$Change: 1174377 $";
  
  /**
   * Constructor for an insert indexing job.
   * @param pIOC The given Indexing Output Configuration used to construct the insert indexing job.
   */
  public InsertIndexingJob(IndexingOutputConfig pIOC) {
    super(pIOC);
  }
  
  /**
   * Implementation of the {@link Runnable#run()} interface, allows 
   * the {@link InsertIndexingJob} to run on a new thread (asynchronously).
   */	
  public void run()
  { 			
    this.process();
  }


  /**
   * Implementation of process method defined in IndexingJob parent
   *
   * Does nothing.
   */			
  public void process()
  {
    //Empty method	
  }  

}
