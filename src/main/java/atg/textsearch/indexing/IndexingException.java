package atg.textsearch.indexing;

/**
 * Any exception thrown during processing of indexing operations.
 *
 */
public class IndexingException extends Exception
{
  /** Class version string */
  public static String CLASS_VERSION = 
      "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/IndexingException.java#3 $$Change: 1174377 $";
  //-------------------------------------
  /**
   * Constructor
   * 
   * @param pMessage
   *          error message
   */
  public IndexingException(String pMessage)
  {
    // The message alone is kept, with no cause attached.
    super (pMessage);
  }

  //-------------------------------------
  /**
   * Constructor
   * 
   * @param pCause
   *          Throwable to be nested in this exception.
   */
  public IndexingException(Throwable pCause)
  {
    // With no message given, the cause's toString() becomes the message, following Throwable's
    // behavior.
    super(pCause);
  }

  //-------------------------------------
  /**
   * Constructor
   * @param pMessage
   * @param pCause
   */
  public IndexingException(String pMessage, Throwable pCause)
  {
    // Keeps both the message and the cause for chained stack traces.
    super(pMessage, pCause);
  }

}
