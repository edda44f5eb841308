/*
 * Declares what a search client offers: opening a session and running a search request with it, a
 * small-reporting-response flag, live indexing and live searching flags kept per environment name,
 * and whether search events fire.
 */
package atg.textsearch.client;

/**
 * A client of the text search: sessions, searches and the provider's capabilities.
 */
public interface SearchClient
{
  void reset();

  boolean isUseSmallReportingResponse();

  void setUseSmallReportingResponse(boolean pUseSmallReportingResponse);

  /**
   * The tests get a session here and pass it to search.
   */
  SearchSession beginSession() throws SearchClientException;

  SearchResponse search(SearchRequest request, SearchSession searchSession)
      throws SearchClientException;

  boolean isLiveIndexingSupported(String pEnvironmentName) throws SearchClientException;

  void setLiveIndexingSupported(String pEnvironmentName, boolean pIsLiveIndexingSupported)
      throws SearchClientException;

  boolean isLiveSearchingSupported(String pEnvironmentName) throws SearchClientException;

  void setLiveSearchingSupported(String pEnvironmentName, boolean pIsLiveSearchingSupported)
      throws SearchClientException;

  boolean isFiringSearchEvents() throws SearchClientException;

  void setFiringSearchEvents(boolean pFiringSearchEvents) throws SearchClientException;
}
