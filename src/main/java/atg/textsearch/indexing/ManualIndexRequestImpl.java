package atg.textsearch.indexing;

import atg.core.i18n.LayeredResourceBundle;
import atg.core.util.ResourceUtils;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.service.dynamo.LangLicense;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * 
 * Contains all parameters needed to do a manual indexing request.
 * 
 */
public class ManualIndexRequestImpl extends GenericService implements
		ManualIndexRequest {
	/**
	 * Description lookups use mResourceBundle, which stays null until doStartService runs; calls
	 * made before the service starts pass a null bundle to ResourceUtils.
	 */
	public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/ManualIndexRequestImpl.java#3 $$Change: 1174377 $";

	// The resource bundle (for getting a locale-appropriate description)
	static final String MY_RESOURCE_NAME = "atg.textsearch.Resources";

	
	/**
	 * Static String for our exception indicating that there is a manual
	 * request having an undefined parameter.
	 */
	static final String EXCEPTION_UNDEFINED_MANUAL_INDEX_REQUEST_PARAM = "exceptionUndefinedManualIndexRequestParam";
	
	
	/**
	 * Static string for our exception indicating that its not a known
	 * parameter type  
	 */
	static final String EXCEPTION_UNKNOWN_MANUAL_INDEX_REQUEST_PARAM_TYPE = "exceptionUnknownManualIndexRequestParamType";
	

	ResourceBundle mResourceBundle;

	/**
	 * Once the SQL is prepared to be executed this defines how to process the
	 * information that is retrieved.
	 */
	private IndexingOutputConfig mIndexingOutputConfig;

	/**
	 * @param pIndexingOutputConfig
	 *            once query sql is retrieved this output config defines how to
	 *            process it
	 */
	public void setIndexingOutputConfig(
			final IndexingOutputConfig pIndexingOutputConfig) {
		mIndexingOutputConfig = pIndexingOutputConfig;
	}

	/**
	 * @return {@link #mIndexingOutputConfig}
	 */
	public IndexingOutputConfig getIndexingOutputConfig() {
		return mIndexingOutputConfig;
	}
	
	
	/**
	 * Returns the value for bundle
	 * 
	 * @return Returns the object that serves as the local resource bundle.
	 * 
	 */
	public ResourceBundle getResourceBundle() {
		return mResourceBundle;
	}

	/**
	 * The name of the manual request.
	 */
	private String mName;

	/**
	 * @param pName
	 *            The name of the separate manual request.
	 */
	public void setName(final String pName) {
		mName = pName;
	}

	/**
	 * Returns {@link #mName}, the name of this manual request
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Resource key of the localized descriptive name of the manual request.
	 */
	private String mDescriptionKey;

	/**
	 * @param pDescriptionKey
	 *            The resource key of the descriptive name of the manual request
	 *            to present to the end-user.
	 */
	public void setDescriptionKey(final String pDescriptionKey) {
		mDescriptionKey = pDescriptionKey;

	}

	/**
	 * Returns {@link #mDescriptionKey}, the resource key of the descriptive
	 * name of this manual request
	 */
	public String getDescriptionKey() {
		return mDescriptionKey;
	}

	/**
	 * @return retrieves the description of this entry
	 */
	public String getDescription() {
		return ResourceUtils.getMsgResource(getDescriptionKey(),
				MY_RESOURCE_NAME, getResourceBundle());
	}

	/**
	 * List of parameter names to use to process the {@link #mSql}.
	 */
	private List<String> mParameterNames;

	public void setParameterNames(List<String> pParameterNames) {
		mParameterNames = pParameterNames;
	}

	/**
	 * Returns the list of parameter names.
	 */
	public List<String> getParameterNames() {
		return mParameterNames;
	}
	
	/**
	 * List of parameter types(data) to use to process the {@link #mSql}. <br>
	 * The list of parameter types list must correspond
	 * directly with the list of parameter names. There must be a 1-1
	 * correspondence.
	 */
	private List<String> mParameterTypes;

	public void setParameterTypes(List<String> pParameterTypes) {
		mParameterTypes = pParameterTypes;
	}

	/**
	 * Returns the list of parameter types.
	 */
	public List<String> getParameterTypes() {
		return mParameterTypes;
	}

	/**
	 * Sql that will be used to build the index content.
	 */
	private String mSql;

	/**
	 * 
	 * @param pSql
	 *            value to set to the sql attribute.
	 */
	public void setSql(String pSql) {
		mSql = pSql;
	}

	/**
	 * Returns the sql
	 */
	public String getSql() {
		return mSql;
	}
	
	/**
	 * Mapping for parameter name to the parameter value. The key is the parameter name as defined in the {@link #mParameterNames}
	 * while the value is the actual content. 
	 */
	private Map<String, String> mParameterNameValueMap;
	
	
	public void setParameterNameValueMap(Map<String, String> pParameterNameValueMap) {
		// The map is kept by reference, so later addToParameterNameValueMap calls write into the
		// caller's own map object.
		mParameterNameValueMap = pParameterNameValueMap;
	}
	
	public Map<String, String> getParameterNameValueMap() {
		return mParameterNameValueMap;
	}
	
	/**
	 * Adds a parameter value, creating the map if needed.
	 * @param pName the parameter name
	 * @param pValue the parameter value
	 */
	public void addToParameterNameValueMap(String pName, String pValue) {
		// The map is created lazily, so a request configured without values can still collect
		// them. A map supplied through the setter is changed in place, and a repeated name
		// replaces the earlier value.
		if(null == mParameterNameValueMap) {
			mParameterNameValueMap = new HashMap<String, String>();
		}
		mParameterNameValueMap.put(pName, pValue);
	}

	
	/**
	 * An optional map of parameter descriptions. If defined the key is the parameter name, the value is the i18n description.
	 * For example it could be name=Name of the task 
	 */
	private Map<String, String> mParameterDescriptionKeys;
	
	/**
	 * @return {@link #mParameterDescriptionKeys}
	 */
	public Map<String, String> getParameterDescriptionKeys() {
		return mParameterDescriptionKeys;
	}
	
	/**
	 * @param pParameterDescriptionKeys {@link #mParameterDescriptionKeys}
	 */
	public void setParameterDescriptionKeys(final Map<String, String> pParameterDescriptionKeys) {
		mParameterDescriptionKeys = pParameterDescriptionKeys;
	}

	/**
	 * 
	 * @param pParameterName the name of the parameter
	 * @return the parameter description keyed by the given parameter name
	 */
	public String getParameterDescription(String pParameterName) {
		// The description-key map is optional. With no map, a name with no key, or a name mapped to
		// null, this returns null rather than a message.
		if(getParameterDescriptionKeys()==null)
		{
			return null;
		}
		String resourceKey = getParameterDescriptionKeys().get(pParameterName); 
		if(resourceKey==null)
		{
			return null;	
		}
		return ResourceUtils.getMsgResource(resourceKey, MY_RESOURCE_NAME,
				getResourceBundle());
	}
	
	/**
	 * This method will retrieve the parameter description based on a resource key
	 * @return A map of all parameter descriptions.
	 */
	public Map<String, String> getParameterDescriptions() {
		// With no description-key map there are no descriptions, and null is returned.
		if(getParameterDescriptionKeys()==null)
		{
			return null;
		}
		Map<String, String> descriptions = new HashMap<String, String>(10);
		// Entries whose resource key is null are left out, so the result can hold fewer names than
		// the key map. The capacity of 10 only sets the starting size.
		for (Map.Entry<String, String> entry : getParameterDescriptionKeys().entrySet()) {
			String resourceKey = entry.getValue();
			if(resourceKey != null)
			{
			String desc = ResourceUtils.getMsgResource(resourceKey, MY_RESOURCE_NAME,
					getResourceBundle());
			descriptions.put(entry.getKey(), desc);
			}
		}
		return descriptions;
	}
	
	/**
	 * Constant representing the available types for parameters. That handles the
	 * conversion of the parameter (which is a string) into his correct type.
	 * 
	 */
	public enum ParameterType {
		TIMESTAMP, STRING, FLOAT, DOUBLE, INTEGER, LONG
	};
	

	/**
	 * Loads the resource bundle for the licensed default locale.
	 */
	@Override
	public void doStartService() throws ServiceException {
		// The bundle follows the licensed default locale, not the caller's locale, so every
		// description and parameter description comes back in that one language.
		mResourceBundle = LayeredResourceBundle.getBundle(MY_RESOURCE_NAME,
				LangLicense.getLicensedDefault());
	}

}
