/*
 * Carries the cause of a failed database operation; DatabaseOperationImpl uses it to rethrow any
 * SQLException raised while running a statement.
 */
package atg.textsearch.indexing.operation;

public class DatabaseOperationException 
extends Exception{

   public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/operation/DatabaseOperationException.java#2 $$Change: 1174377 $";


  public DatabaseOperationException() {}

  public DatabaseOperationException(Throwable pThrowable) {
    super(pThrowable);
   
  }
}
