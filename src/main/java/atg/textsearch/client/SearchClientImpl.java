package atg.textsearch.client;

import atg.core.i18n.LayeredResourceBundle;
import atg.nucleus.GenericService;
import atg.service.dynamo.LangLicense;
import atg.servlet.ServletUtil;
import atg.textsearch.database.DatabaseClient;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * <p>
 * {@link SearchClient} interface implementation.
 *
 */
public class SearchClientImpl
  extends GenericService
  implements SearchClient
{
  //-------------------------------------
  /** Class version string */
  public static String CLASS_VERSION = 
          "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/client/SearchClientImpl.java#3 $$Change: 1174377 $";


  //-------------------------------------
  //
  // Constants
  //
  //-------------------------------------
  protected static final String MY_RESOURCE_NAME = 
                                    "atg.textsearch.Resources";

  /**
   * Resource key for the search-while-indexing message. It is declared as an instance field, not
   * static, so each instance holds its own copy.
   */
  protected final String INFO_SEARCH_WHILE_INDEXING = "info.search.while.indexing";

  /** Resource bundle */
  private ResourceBundle mResourceBundle;

  /**
   * Every search is delegated to this client, and search() does not check it for null, so it must
   * be set before any search runs.
   */
  private DatabaseClient mDatabaseClient;


  
  //-------------------------------------
  // Properties
  //-------------------------------------

  /**
   * Returns ResourceBundle
   * @return The resource bundle
   */
  public ResourceBundle getResourceBundle()
  {
    if (isLoggingDebug()) {
      logDebug("Loading resource bundle");
    }

    // The locale is read on every call. A user locale takes priority, and the licensed default is
    // used when no user locale is available.
    Locale userLocale = ServletUtil.getUserLocale();
    if (null != userLocale) {
        if (isLoggingDebug()) {
          logDebug("Setting user locale for resource bundle" + userLocale);
        }
        // The bundle is loaded again on every call. A value stored by setResourceBundle is never
        // returned by this getter.
        return LayeredResourceBundle.getBundle(MY_RESOURCE_NAME, userLocale);
    } 
    else {
        return LayeredResourceBundle.getBundle(MY_RESOURCE_NAME, 
                                LangLicense.getLicensedDefault());
    }
  }

  /**
   * @param pResourceBundle the mResourceBundle to set
   */
  public void setResourceBundle(ResourceBundle pResourceBundle)
  {
    // Stored, but getResourceBundle() never reads this field, so a bundle set here has no effect
    // on lookups.
    mResourceBundle = pResourceBundle;
  }

  /**
   * @return the mDatabaseClient
   */
  public DatabaseClient getDatabaseClient()
  {
    return mDatabaseClient;
  }

  /**
   * @param pDatabaseClient the mDatabaseClient to set
   */
  public void setDatabaseClient(DatabaseClient pDatabaseClient)
  {
    mDatabaseClient = pDatabaseClient;
  }
  
  //-------------------------------------
  // Nucleus lifecycle
  //-------------------------------------
  @Override
  public void reset()
  {
    
  }
  
  // -------------------------------------
  /* 
   * @see atg.textsearch.client.SearchClient#isUseSmallReportingResponse
   */
  @Override
  public boolean isUseSmallReportingResponse()
  {
    // Always false, whatever was passed to the setter.
    return false;
  }

  /**
   * Ignores its argument. The getter stays fixed at false.
   */
  @Override
  public void setUseSmallReportingResponse(boolean pUseSmallReportingResponse)
  {
    
  }
  
  // -------------------------------------
  //
  // Search operations
  //
  // -------------------------------------

  /**
   * Starts up a new, local search session.
   * 
   * @return A search session, required for doing searches.
   * @throws SearchClientException
   */
  public SearchSession beginSession() throws SearchClientException {
    // Each call returns a new, independent session. Nothing is pooled or shared between calls.
    return new SearchSession();
  }

  /**
   * Invoke the search through the database client.
   * @param request The search request.
   * @return The search response encapsulating the result set.
   * @throws SearchClientException
   */
  public SearchResponse search(SearchRequest request, 
                               SearchSession searchSession) 
            throws SearchClientException
  {
    // Throws NullPointerException if no database client has been configured.
    return getDatabaseClient().search(request, searchSession);
  }

  // -------------------------------------
  // 
  // Section provides indexing support throughout delegate providers
  // 
  // -------------------------------------

  /**
   * Checks if the text search provider is supporting live indexing for the given environment.
   * @param pEnvironmentName Name of the environment.
   * @return Boolean value indicating the the live indexing is available for the specified
   * environment.
   * @throws SearchClientException
   */
  @Override
  public boolean isLiveIndexingSupported(String pEnvironmentName)
      throws SearchClientException
  {
    if (isLoggingDebug()) {
      logDebug("Call to isLiveIndexingSupported");
    }
    // Always true, for any environment name, including null.
    return true;
  }

  /**
   * Ignores its arguments. The getter still returns true.
   */
  @Override
  public void setLiveIndexingSupported(String pEnvironmentName,
      boolean pIsLiveIndexingSupported) throws SearchClientException
  {

  }

  @Override
  public boolean isLiveSearchingSupported(String pEnvironmentName)
      throws SearchClientException
  {

    if (isLoggingDebug()) {
      logDebug("Call to isLiveSearchingSupported");
    }
    // Always true, for any environment name.
    return true;
  }

  /**
   * Ignores its arguments, so live searching always reports as supported.
   */
  @Override
  public void setLiveSearchingSupported(String pEnvironmentName, boolean pIsLiveSearchingSupported)
      throws SearchClientException
  {

  }

  @Override
  public boolean isFiringSearchEvents() throws SearchClientException
  {
    // Always false. Setting this property does not turn search events on.
    return false;
  }
  
  /**
   * Ignores its argument.
   */
  @Override
  public void setFiringSearchEvents(boolean pFiringSearchEvents)
      throws SearchClientException
  {
  }
}
