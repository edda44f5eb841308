package atg.textsearch.indexing.mirror.exception;

/**
 * <p>
 * Signals a failure while synchronizing an end point.
 * </p>
 * 
 */

public class EndPointSyncException extends Exception {

  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/mirror/exception/EndPointSyncException.java#2 $$Change: 1174377 $";


  /**
   * <p>
   * Creates an exception.
   * 
   * @param pMessage the exception message
   */
  public EndPointSyncException( String pMessage )
  {
    // Message only; no root cause is attached.
    super( pMessage );
  }
  
  /**
   * <p>
   * Creates an exception with a root cause.
   * 
   * @param pMessage the exception message
   * @param pRootCause the root cause
   */
  public EndPointSyncException( String pMessage, Exception pRootCause )
  {
    // Keeps the underlying exception as the cause so its stack trace is preserved.
    super( pMessage, pRootCause );
  }
  
  /**
   * <p>
   * Creates an exception from its root cause.
   * 
   * @param pRootCause the root cause
   */
  public EndPointSyncException( Exception pRootCause )
  {
    // Java derives the message from the cause's toString.
    super( pRootCause );
  }
}
