package atg.textsearch.client;

/**
 * Any exception thrown while searching.
 */
public class SearchClientException extends Exception
{
  public SearchClientException(String pMessage, Throwable pCause)
  {
    // Keeps the cause, so callers can reach the underlying SQLException.
    super(pMessage, pCause);
  }
}
