package atg.textsearch.indexing;

import atg.common.text.FastStandardDateFormatters;
import atg.core.text.DateFormatter;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.repository.ItemDescriptorImpl;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.textsearch.indexing.listener.IndexingOutputConfigPropertyChangedListener;
import atg.textsearch.indexing.listener.IndexingOutputConfigPropertyChangedListenerImpl;
import atg.textsearch.indexing.listener.RepositoryItemPropertiesListenerConfig;
import atg.textsearch.indexing.monitor.lock.IndexingLock;
import atg.textsearch.indexing.session.IndexingSession;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;

/**
 * Setup for an indexing job including information about the source table(s) and target
 * search table(s).
 */
public class IndexingOutputConfig extends GenericService {

    public static String CLASS_VERSION =
            "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes" + "/atg/textsearch/indexing/IndexingOutputConfig.java#5 $$Change: 1181379 $";

    // variables

    /**
     * Indexing administration service.
     */
    private IndexingAdmin mIndexingAdmin;

    /**
     * Repository for which this indexing output is configured.
     */
    private Repository mRepository;

    /**
     * Name of the repository item for which this indexing output is configured.
     */
    private String mRepositoryItemName;

    /**
     * One or more manual request event types to support.
     */
    private ManualIndexRequest mManualIndexRequests[];

    /**
     * SQL query for batch indexing of stored items.
     */
    private String mPropertiesForIndexingSQL;

    /**
     * SQL query for incremental indexing.
     */
    private String mPropertiesForIncrementalIndexingSQL;

    /**
     * Name of the indexing search index.
     */
    private String mSearchIndexName;

    /**
     * Physical name of the tokens table.
     */
    private String mSearchTokensTableName;

    /**
     * Physical tokens table column names.
     */
    private String mSearchTokensTableColumnNames;

    private String mItemTablePrimaryKey;

    private String mItemTableName;

    /**
     * @return the indexingAdmin
     */
    public IndexingAdmin getIndexingAdmin() {
        return this.mIndexingAdmin;
    }

    /**
     * @param pIndexingAdmin the indexingAdmin to set
     */
    public void setIndexingAdmin(IndexingAdmin pIndexingAdmin) {
        this.mIndexingAdmin = pIndexingAdmin;
    }

    /**
     * @return the repository
     */
    public Repository getRepository() {
        return this.mRepository;
    }

    /**
     * @param pRepository the repository to set
     */
    public void setRepository(Repository pRepository) {
        this.mRepository = pRepository;
    }

    /**
     * @return the name of the repository item
     */
    public String getRepositoryItemName() {
        return mRepositoryItemName;
    }

    /**
     * Set the name of the repository item
     *
     * @param pRepositoryItemName the name of the repository item
     */
    public void setRepositoryItemName(String pRepositoryItemName) {
        mRepositoryItemName = pRepositoryItemName;
    }

    /**
     * Set the one or more manual request event types to support.
     */
    public void setManualIndexRequests(ManualIndexRequest[] pManualIndexRequests) {
        mManualIndexRequests = pManualIndexRequests;
    }

    /**
     * Returns the one or more manual request event types to support.
     */
    public ManualIndexRequest[] getManualIndexRequests() {
        return mManualIndexRequests;
    }

    /**
     * Set the SQL query for batch indexing of stored items.
     */
    public void setPropertiesForIndexingSQL(String pPropertiesForIndexingSQL) {
        mPropertiesForIndexingSQL = pPropertiesForIndexingSQL;
    }

    /**
     * Returns the SQL query for batch indexing of stored items.
     */
    public String getPropertiesForIndexingSQL() {
        return mPropertiesForIndexingSQL;
    }

    /**
     * Set the SQL query for incremental indexing
     */
    public void setPropertiesForIncrementalIndexingSQL(String pPropertiesForIncrementalIndexingSQL) {
        mPropertiesForIncrementalIndexingSQL = pPropertiesForIncrementalIndexingSQL;
    }

    /**
     * Returns the SQL query for incremental indexing
     */
    public String getPropertiesForIncrementalIndexingSQL() {
        return mPropertiesForIncrementalIndexingSQL;
    }

    /**
     * Set the name of the indexing search index.
     */
    public void setSearchIndexName(String pSearchIndexName) {
        this.mSearchIndexName = pSearchIndexName;
    }

    /**
     * Returns the name of the indexing search index.
     */
    public String getSearchIndexName() {
        return mSearchIndexName;
    }

    /**
     * Set the physical name of the tokens table.
     */
    public void setSearchTokensTableName(String pSearchTokensTableName) {
        this.mSearchTokensTableName = pSearchTokensTableName;
    }

    /**
     * Returns the physical name of the tokens table.
     */
    public String getSearchTokensTableName() {
        return mSearchTokensTableName;
    }

    /**
     * Set the physical tokens table column names.
     */
    public void setSearchTokensTableColumnNames(String pSearchTokensTableColumnNames) {
        this.mSearchTokensTableColumnNames = pSearchTokensTableColumnNames;
    }

    /**
     * Returns the physical tokens table column names.
     */
    public String getSearchTokensTableColumnNames() {
        return mSearchTokensTableColumnNames;
    }

    public void setItemTablePrimaryKey(String pItemTablePrimaryKey) {
        this.mItemTablePrimaryKey = pItemTablePrimaryKey;
    }

    public String getItemTablePrimaryKey() {
        return this.mItemTablePrimaryKey;
    }

    public void setItemTableName(String pItemTableName) {
        this.mItemTableName = pItemTableName;
    }

    public String getItemTableName() {
        return this.mItemTableName;
    }

    // validation messages
    ArrayList<String[]> mValidationMessages = new ArrayList<String[]>();

    /**
     * Each message is stored as a two-element array of type then text; the same array is returned
     * so the caller can refer to the entry just added.
     */
    protected String[] addValidationMessage(String pType, String pMessage) {
        String[] message = new String[] { pType, pMessage };
        mValidationMessages.add(message);

        return message;
    }

    protected List<String[]> getValidationMessages() {
        return mValidationMessages;
    }

    /**
     * A new list is assigned rather than clearing the old one, so a list obtained earlier from
     * getValidationMessages keeps its previous messages.
     */
    protected void clearValidationMessages() {
        // Reset validation messages.
        mValidationMessages = new ArrayList<String[]>();
    }

    // for search enablement
    private IndexingInfo mIndexingInfo = new IndexingInfo();

    private String mSearchIndexSeedOnColumnName;

    private String mSearchModifiedTableName;

    private String mSearchItemDescriptorName;

    private Repository mSearchRepository;

    private String mModifiedItemDescriptorName;

    private String mModifiedItemPropertyName;

    /**
     * @return the indexingInfo
     */
    public IndexingInfo getIndexingInfo() {
        return mIndexingInfo;
    }

    /**
     * @param pIndexingInfo the indexingInfo to set
     */
    public void setIndexingInfo(IndexingInfo pIndexingInfo) {
        mIndexingInfo = pIndexingInfo;
    }

    public String getSearchIndexSeedOnColumnName() {
        return mSearchIndexSeedOnColumnName;
    }

    public void setSearchIndexSeedOnColumnName(String pSearchIndexSeedOnColumnName) {
        mSearchIndexSeedOnColumnName = pSearchIndexSeedOnColumnName;
    }

    public String getSearchModifiedTableName() {
        return mSearchModifiedTableName;
    }

    public void setSearchModifiedTableName(String pSearchModifiedTableName) {
        mSearchModifiedTableName = pSearchModifiedTableName;
    }

    public String getSearchItemDescriptorName() {
        return mSearchItemDescriptorName;
    }

    public void setSearchItemDescriptorName(String pSearchItemDescriptorName) {
        mSearchItemDescriptorName = pSearchItemDescriptorName;
    }

    public Repository getSearchRepository() {
        return mSearchRepository;
    }

    public void setSearchRepository(Repository pSearchRepository) {
        mSearchRepository = pSearchRepository;
    }

    public String getModifiedItemDescriptorName() {
        return mModifiedItemDescriptorName;
    }

    public void setModifiedItemDescriptorName(String pModifiedItemDescriptorName) {
        mModifiedItemDescriptorName = pModifiedItemDescriptorName;
    }

    public String getModifiedItemPropertyName() {
        return mModifiedItemPropertyName;
    }

    public void setModifiedItemPropertyName(String pModifiedItemPropertyName) {
        mModifiedItemPropertyName = pModifiedItemPropertyName;
    }

    /**
     * Timestamp format for SQL.
     */
    private String mSqlTimestampFormat = "yyyy-MM-dd HH:mi:ss";

    public String getSqlTimestampFormat() {
        return mSqlTimestampFormat;
    }

    public void setSqlTimestampFormat(String pSqlTimestampFormat) {
        mSqlTimestampFormat = pSqlTimestampFormat;
    }

    /**
     * Timestamp format for general usage.
     */
    private String mTimestampFormat = "yyyy-MM-dd HH:mm:ss";

    public String getTimestampFormat() {
        return mTimestampFormat;
    }

    public void setTimestampFormat(String pTimestampFormat) {
        mTimestampFormat = pTimestampFormat;
        mDateFormatter = FastStandardDateFormatters.getInstance().fromFormatString(pTimestampFormat, null, null);
    }

    /**
     * The date formatter property.
     */
    private DateFormatter mDateFormatter =
            FastStandardDateFormatters.getInstance().fromFormatString(getTimestampFormat(), null, null);

    public DateFormatter getDateFormat() {
        return mDateFormatter;
    }

    public void setDateFormat(DateFormatter pDateFormatter) {
        mDateFormatter = pDateFormatter;
    }

    /**
     * Refresh interval in seconds used by the admin page; the default is 5.
     */
    private int mAdminAutoRefreshSeconds = 5;

    private Map<String, String> mAdditionlIndexingInformation;

    private RepositoryItemPropertiesListenerConfig[] mRepositoryItemPropertiesListenerConfigs;

    /**
     * Set the admin autoRefreshSeconds property.
     *
     * @param pAdminAutoRefreshSeconds to set
     */
    public void setAdminAutoRefreshSeconds(int pAdminAutoRefreshSeconds) {
        mAdminAutoRefreshSeconds = pAdminAutoRefreshSeconds;
    }

    /**
     * Returns the admin autoRefreshSeconds property.
     */
    public int getAdminAutoRefreshSeconds() {
        return mAdminAutoRefreshSeconds;
    }

    /**
     * Get any additional indexing information.
     */
    public Map<String, String> getAdditionlIndexingInformation() {
        return mAdditionlIndexingInformation;
    }

    /**
     * Set any additional indexing information.
     *
     * @param pAdditionlIndexingInformation to set
     */
    public void setAdditionlIndexingInformation(Map<String, String> pAdditionlIndexingInformation) {
        mAdditionlIndexingInformation = pAdditionlIndexingInformation;
    }

    /**
     * Get the property listener configurations.
     */
    public RepositoryItemPropertiesListenerConfig[] getRepositoryItemPropertiesListenerConfigs() {
        return mRepositoryItemPropertiesListenerConfigs;
    }

    /**
     * Set the property listener configurations.
     *
     * @param pRepositoryItemPropertiesListenerConfigs to set
     */
    public void setRepositoryItemPropertiesListenerConfigs(RepositoryItemPropertiesListenerConfig[] pRepositoryItemPropertiesListenerConfigs) {
        mRepositoryItemPropertiesListenerConfigs = pRepositoryItemPropertiesListenerConfigs;
    }

    private Map<String, IndexingOutputConfigPropertyChangedListener> mIndexingOutputConfigPropertyChangedListenerMap =
            new HashMap<String, IndexingOutputConfigPropertyChangedListener>();

    public Map<String, IndexingOutputConfigPropertyChangedListener> getIndexingOutputConfigPropertyChangedListenerMap() {
        return mIndexingOutputConfigPropertyChangedListenerMap;
    }

    public void setIndexingOutputConfigPropertyChangedListenerMap(Map<String, IndexingOutputConfigPropertyChangedListener> pIndexingOutputConfigPropertyChangedListenerMap) {
        mIndexingOutputConfigPropertyChangedListenerMap = pIndexingOutputConfigPropertyChangedListenerMap;
    }

    private String[] mIndexableProperties;

    public String[] getIndexableProperties() {
        return mIndexableProperties;
    }

    public void setIndexableProperties(String[] pIndexableProperties) {
        mIndexableProperties = pIndexableProperties;
    }

    /**
        * The JDBC operation timeout property
        */
    private int mJdbcQueryTimeout = -1;

    public int getJdbcQueryTimeout() {
        return mJdbcQueryTimeout;
    }

    public void setJdbcQueryTimeout(int pJdbcQueryTimeout) {
        mJdbcQueryTimeout = pJdbcQueryTimeout;
    }

    /**
        * Property representing the staging table name
        */
    public String mSearchStagingTableName;

    public String getSearchStagingTableName() {
        return mSearchStagingTableName;
    }

    public void setSearchStagingTableName(String pSearchStagingTableName) {
        mSearchStagingTableName = pSearchStagingTableName;
    }

    public String getCurrentDateAsString() {
        // Timestamp.valueOf accepts only the JDBC escape form yyyy-[m]m-[d]d hh:mm:ss[.f...], so
        // this works only while the date formatter emits that shape; a formatter set through
        // setDateFormat with any other pattern makes this throw IllegalArgumentException.
        return getDateFormat().formatDate(new Date());
    }

    public Timestamp getCurrentDateAsTimestamp() {
        return Timestamp.valueOf(getDateFormat().formatDate(new Date()));
    }

    private IndexingSession mIndexingSession = null;

    public IndexingSession getIndexingSession() {
        return mIndexingSession;
    }

    public void setIndexingSession(IndexingSession pIndexingSession) {
        mIndexingSession = pIndexingSession;
    }

    /**
     * The indexing output configuration job lock.
     */
    private IndexingLock mIndexingLock;

    public IndexingLock getIndexingLock() {
        return mIndexingLock;
    }

    public void setIndexingLock(IndexingLock pIndexingLock) {
        mIndexingLock = pIndexingLock;
    }

    protected Servlet createAdminServlet() {
        // The admin servlet is given this configuration and the Nucleus that contains this
        // service.
        return new IndexingOutputConfigAdminServlet(this, /* GenericService */getNucleus());
    }

    /**
     * Starts the indexing session and the listeners.
     */
    public void doStartService() throws ServiceException {
        vlogDebug("Starting service ", getAbsoluteName());

        // The indexing session is optional; without one, only the property listeners are started.
        if (null != getIndexingSession()) {
            vlogInfo("Starting the indexing session {0}", getIndexingSession());
            getIndexingSession().beginSession();
        }

        // Listeners start after the session has begun, and doStopService stops them before ending
        // the session, so a listener never runs without an open session when one is configured.
        startListeners();
    }

    /**
     * Stops the listeners and the indexing session.
     */
    public void doStopService() throws ServiceException {
        // Listeners are removed first so no property change reaches this configuration after its
        // session has ended.
        stopListeners();

        if (null != getIndexingSession()) {
            vlogInfo("Stopping the indexing session {0}", getIndexingSession());
            getIndexingSession().endSession();
        }
    }

    /**
     * Registers a property changed listener on each configured item descriptor.
     */
    public void startListeners() {

        if (isLoggingInfo()) {
            logInfo("Starting IOC listener for " + getName());
        }

        // With no listener configs there is nothing to register; this is logged as an error, yet
        // the service still starts normally.
        if (null == getRepositoryItemPropertiesListenerConfigs()) {
            if (isLoggingError()) {
                logError("No repository item properties listenets configured");
            }
            return; // nothing to do
        }

        // Held outside the loop so the catch block can name the item whose lookup failed; it keeps
        // the last name assigned before the exception.
        String itemName = "";

        // One try around the whole loop means a RepositoryException for one item skips every later
        // config; listeners already registered stay in place and in the map.
        try {
            for (RepositoryItemPropertiesListenerConfig riplc : getRepositoryItemPropertiesListenerConfigs()) {

                itemName = riplc.getRepositoryItemName();

                // The cast assumes the repository hands back ItemDescriptorImpl, which exposes the
                // properties-changed listener methods; another descriptor type would fail with
                // ClassCastException, which the catch below does not handle.
                ItemDescriptorImpl desc = (ItemDescriptorImpl) getRepository().getItemDescriptor(itemName);

                if (null != desc) {

                    IndexingOutputConfigPropertyChangedListener ioccpcl = new IndexingOutputConfigPropertyChangedListenerImpl(this, riplc);

                    // The map is keyed by item name, so two configs for the same item keep only
                    // the last listener in the map while both stay attached to the descriptor, and
                    // stopListeners then removes only one of them.
                    getIndexingOutputConfigPropertyChangedListenerMap().put(itemName, ioccpcl);

                    // The listener is put in the map before it is attached, so stopListeners can
                    // find and detach every listener that was registered.
                    desc.addPropertiesChangedListener(ioccpcl);
                } else {
                    if (isLoggingError()) {
                        logError("No item descriptor returned for " + itemName);
                    }
                }
            }
        } catch (RepositoryException ex) {
            if (isLoggingError()) {
                logError("Unexpected exception starting monitoring of " + itemName + " item property changes", ex);
            }
        }

    }

    /**
     * Stops listeners
     */
    public void stopListeners() {

        if (isLoggingInfo()) {
            logInfo("Stopping IOC listener for " + getName());
        }

        // The same null check as in startListeners; with no configs, startListeners registered
        // nothing, so there is nothing to remove either.
        if (null == getRepositoryItemPropertiesListenerConfigs()) {
            if (isLoggingError()) {
                logError("No repository item properties listenets configured");
            }
            return; // nothing to do
        }

        try {
            // Removal walks the map filled by startListeners rather than the configs, so only
            // descriptors that actually got a listener are touched; entries stay in the map
            // afterwards, so a later start replaces them by item name.
            for (Map.Entry<String, IndexingOutputConfigPropertyChangedListener> entry : getIndexingOutputConfigPropertyChangedListenerMap().entrySet()) {
                // Unlike startListeners, the descriptor is not checked for null here; every key
                // came from a descriptor that was non-null at start time, and a
                // RepositoryException stops removal for all remaining entries.
                ItemDescriptorImpl desc = (ItemDescriptorImpl) getRepository().getItemDescriptor(entry.getKey());
                desc.removePropertiesChangedListener(entry.getValue());
            }
        } catch (RepositoryException ex) {
            if (isLoggingError()) {
                logError("Unexpected exception removing monitoring of " + getRepositoryItemName() + " item property changes", ex);
            }
        }

    }

}
