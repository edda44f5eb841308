package atg.textsearch.client;

/**
 * A search request: the query text.
 */
public class SearchRequest
{
  /**
   * Bound unchanged as the single parameter of the search SQL.
   */
  private final String mQuery;

  public SearchRequest(String pQuery)
  {
    mQuery = pQuery;
  }

  public String getQuery()
  {
    return mQuery;
  }
}
