/*
 * Chooses and constructs the concrete IndexingJob for a request. One build wraps a single
 * DatabaseOperation: it picks the select-style job when the operation has notifications enabled
 * and the transactional job otherwise. The other build maps a requested job class to a map-driven
 * job and returns null for any class it does not recognise.
 */
package atg.textsearch.indexing.job;

import atg.textsearch.indexing.IndexingOutputConfig;
import atg.textsearch.indexing.operation.DatabaseOperation;

import java.util.Map;

/**
 * Factory used to create {@link IndexingJob} instances
 */
public class IndexingJobFactory {
  
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/job/IndexingJobFactory.java#2 $$Change: 1174377 $";  

  public static IndexingJob build(IndexingOutputConfig pIndexingOutputConfig, DatabaseOperation pDatabaseOperation)
  {
    IndexingJob vIndexingJob = null;
    // Create a SelectIndexingDatabaseOperationJob or TransactionalIndexingDatabaseOperationJob depending on 
    // the notifications enabled of the Database Operation
    if(pDatabaseOperation.isNotificationEnabled()){
      vIndexingJob = new SelectIndexingDatabaseOperationJob(pIndexingOutputConfig, pDatabaseOperation);
    }else{
      vIndexingJob = new TransactionalIndexingDatabaseOperationJob(pIndexingOutputConfig, pDatabaseOperation);
    }
    return vIndexingJob;
  }

  public static IndexingJob build(Class<?> pClass, IndexingOutputConfig pIOC, Map<String,String> pOperations, Map<String,String> pRollbackOperations)
  {
    IndexingJob vIndexingJob = null;
    
    // Classes are compared by identity, so a subclass of either job class also yields null.
    if (pClass == TransactionalIndexingJob.class)
    {
      vIndexingJob = new TransactionalIndexingJob(pIOC, pOperations, pRollbackOperations);
    }
    else if (pClass == SelectIndexingJob.class)
    {
      vIndexingJob = new SelectIndexingJob(pIOC, pOperations);
    }
    return vIndexingJob;
  }

}
