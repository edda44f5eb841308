package atg.textsearch.indexing.session;

import atg.textsearch.indexing.IndexingOutputConfig;
import atg.textsearch.indexing.ManualIndexRequest;
import atg.textsearch.indexing.ManualIndexRequestImpl;
import atg.textsearch.indexing.ManualIndexRequestImpl.ParameterType;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Map;

/**
 * MySQL specific DatabaseIndexingSessionImpl operations
 */
public class MySQLIndexingSessionImpl extends DatabaseIndexingSessionImpl {
    public static String CLASS_VERSION =
            "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/session/MySQLIndexingSessionImpl.java#4 $$Change: 1181379 $";


    static final String DATABASE_MYSQL_DROP_INDEX     = "database.mysql.drop.index";
    static final String DATABASE_MYSQL_DELETE_SEARCH_TABLE     = "database.mysql.delete.search.table";
    static final String DATABASE_MYSQL_DELETE_MODIFIED_TABLE        = "database.mysql.delete.modified.table";
    static final String DATABASE_MYSQL_POPULATE_SEARCH_TABLE     = "database.mysql.populate.search.table";
    static final String DATABASE_MYSQL_SET_GROUPCONCAT_MAX_LEN     = "database.mysql.set.group.concat.max.len";
    static final String DATABASE_MYSQL_CREATE_INDEX     = "database.mysql.create.index";
    static final String DATABASE_MYSQL_TOTAL_ITEMS_TO_INDEX = "database.mysql.total.items.to.index";
    static final String DATABASE_MYSQL_INCREMENTAL_INDEX = "database.mysql.incremental.index";
    static final String DATABASE_MYSQL_INCREMENTAL_SEED         = "database.mysql.incremental.seed";
    static final String DATABASE_MYSQL_MANUAL_INDEX = "database.mysql.manual.index";

    @Override
    protected void buildTotalNumberOfEntitiesOperation(Map<String, String> pOperations,
            IndexingOutputConfig pIndexingOutputConfig) {

        // Placeholder 0 is the item table's primary key and placeholder 1 is the item table name.
        Object[] placeholders = new Object[2];
        placeholders[0] = pIndexingOutputConfig.getItemTablePrimaryKey();
        placeholders[1] = pIndexingOutputConfig.getItemTableName();
        buildOperation(pOperations, DATABASE_MYSQL_TOTAL_ITEMS_TO_INDEX, placeholders);

        if (isLoggingDebug()) {
            logDebug("buildTotalNumberOfEntitiesOperation " +
                    pOperations);
        }

    }

    /**
     * build baseline flow operations
     *
     * @param pOperations
     *            the operations
     * @param pRollbackOperations
     *            the rollback operations
     * @param pIndexingOutputConfig
     *            the indexing output config
     */
    @Override
    protected void mainBaselineOperations(Map<String, String> pOperations,
            Map<String, String> pRollbackOperations,
            IndexingOutputConfig pIndexingOutputConfig) {

        // Baseline order: drop the index, clear the tokens and modified tables, repopulate the
        // tokens table, then recreate the index. The index is rebuilt only after the new rows
        // exist.
        buildDropIndexOperation(pOperations, pRollbackOperations,
                pIndexingOutputConfig);

        buildDeleteSearchTable(pOperations, pIndexingOutputConfig);

        buildDeleteModifiedTable(pOperations, pIndexingOutputConfig);

        buildPopulateSearchTokensTable(pOperations, pIndexingOutputConfig);

        buildCreateIndexMap(pOperations, pIndexingOutputConfig);

        if (isLoggingDebug()) {
            logDebug("mainBaselineOperations " + pOperations);
        }
    }

    /**
     * build drop index statement
     *
     * @param pOperations
     *            the operations
     * @param pRollbackOperations
     *            the rollback operations
     * @param pIndexingOutputConfig
     *            the indexing output config
     */
    protected void buildDropIndexOperation(Map<String, String> pOperations,
            Map<String, String> pRollbackOperations,
            IndexingOutputConfig pIndexingOutputConfig) {

        Object[] placeholders = new Object[2];
        placeholders[0] = pIndexingOutputConfig.getSearchIndexName();
        placeholders[1] = pIndexingOutputConfig.getSearchTokensTableName();
        buildOperation(pOperations, DATABASE_MYSQL_DROP_INDEX, placeholders);
        // The drop-index key also selects the rollback, from the rollback operations, using the same
        // index and table placeholders.
        buildRollbackOperation(pRollbackOperations, DATABASE_MYSQL_DROP_INDEX,
                placeholders);

        if (isLoggingDebug()) {
            logDebug("buildDropIndexOperation " + pOperations);
            logDebug("buildRollbackDropIndexOperation " + pRollbackOperations);
        }

    }

    /**
     * build delete from search table
     *
     * @param pOperations the operations
     * @param pIndexingOutputConfig the indexing output config
     */
    protected void buildDeleteSearchTable(Map<String, String> pOperations,
            IndexingOutputConfig pIndexingOutputConfig) {

        buildOperation(pOperations, DATABASE_MYSQL_DELETE_SEARCH_TABLE,
                pIndexingOutputConfig.getSearchTokensTableName());

        if (isLoggingDebug()) {
            logDebug("buildDeleteSearchTable " + pOperations);
        }

    }

    /**
     * build delete from modified table
     *
     * @param pOperations
     *            the operations
     * @param pIndexingOutputConfig
     *            the indexing output config
     */
    protected void buildDeleteModifiedTable(Map<String, String> pOperations,
            IndexingOutputConfig pIndexingOutputConfig) {

        // The array has three slots but only two are set, so the third stays null. MySQL receives
        // a Timestamp object directly, with no format string.
        Object[] placeholders = new Object[3];
        placeholders[0] = pIndexingOutputConfig.getSearchModifiedTableName();

        placeholders[1] = pIndexingOutputConfig.getCurrentDateAsTimestamp();
        buildOperation(pOperations, DATABASE_MYSQL_DELETE_MODIFIED_TABLE,
                placeholders);

        if (isLoggingDebug()) {
            logDebug("buildDeleteModifiedTable " + pOperations);
        }

    }

    /**
     * build populate search tokens table
     *
     * @param pOperations
     *            the operations
     * @param pIndexingOutputConfig
     *            the indexing output config
     */
    protected void buildPopulateSearchTokensTable(
            Map<String, String> pOperations,
            IndexingOutputConfig pIndexingOutputConfig) {

        Object[] placeholders = new Object[3];
        placeholders[0] = pIndexingOutputConfig.getSearchTokensTableName();
        placeholders[1] = pIndexingOutputConfig.getSearchTokensTableColumnNames();

        // add any property filters
        placeholders[2] = MessageFormat.format(pIndexingOutputConfig.getPropertiesForIndexingSQL(), "");

        // set group concat max len
        buildOperation(pOperations, DATABASE_MYSQL_SET_GROUPCONCAT_MAX_LEN, null);

        // populate search table
        buildOperation(pOperations, DATABASE_MYSQL_POPULATE_SEARCH_TABLE,
                placeholders);

        if (isLoggingDebug()) {
            logDebug("buildPopulateSearchTokensTable " + pOperations);
        }

    }

    /**
     * build create index map
     *
     * @param pOperations
     *            the operations
     * @param pIndexingOutputConfig
     *            the indexing output config
     */
    protected void buildCreateIndexMap(Map<String, String> pOperations,
            IndexingOutputConfig pIndexingOutputConfig) {

        Object[] placeholders = new Object[2];
        placeholders[0] = pIndexingOutputConfig.getSearchIndexName();
        placeholders[1] = pIndexingOutputConfig.getSearchTokensTableName();
        buildOperation(pOperations, DATABASE_MYSQL_CREATE_INDEX, placeholders);

        if (isLoggingDebug()) {
            logDebug("buildCreateIndexMap " + pOperations);
        }

    }

    /**
     * build incremental flow operations
     *
     * @param pOperations the operations
     * @param pRollbackOperations  the rollback operations
     * @param pIndexingOutputConfig  the indexing output config
     */
    @Override
    protected void mainIncrementalOperations(Map<String, String> pOperations,
            Map<String, String> pRollbackOperations,
            IndexingOutputConfig pIndexingOutputConfig) {
        Object[] propertiesPlaceholders = new Object[2];
        propertiesPlaceholders[0] = pIndexingOutputConfig.getSearchTokensTableName();
        // Formatting with no arguments leaves {n} patterns untouched but still processes quoting.
        // Single quotes in the configured SQL must be doubled to survive.
        propertiesPlaceholders[1] = MessageFormat.format(pIndexingOutputConfig.getPropertiesForIncrementalIndexingSQL(), new Object[0]);
        
        buildOperation(pOperations, DATABASE_MYSQL_INCREMENTAL_INDEX,
                propertiesPlaceholders);

        if (isLoggingDebug()) {
            logDebug("mainIncrementalOperations " + pOperations);
        }

    }


    /**
     * build manual flow operations
     * 
     * @param pOperations
     *            the operations
     * @param pRollbackOperations
     *            the rollback operations
     * @param pIndexingOutputConfig
     *            the indexing output config
     */
    @Override
    protected void mainManualOperations(Map<String, String> pOperations,
            Map<String, String> pRollbackOperations,
            IndexingOutputConfig pIndexingOutputConfig) {
        // These placeholders are filled in but never passed to buildOperation.
        Object[] clausePlaceholder = new Object[2];
        
        clausePlaceholder[0] = pIndexingOutputConfig.getSearchIndexSeedOnColumnName();
        clausePlaceholder[1] = pIndexingOutputConfig.getSearchTokensTableName();
        
        ManualIndexRequest[] manualRequests = pIndexingOutputConfig.getManualIndexRequests();
        String manualClause = getManualIndexClause(manualRequests);
        // The manual clause is joined with AND, so the property SQL in front of it must already
        // end in a condition it can extend.
        String clause = "AND " + manualClause;
        
        
        Object[] placeholders = new Object[2];
        placeholders[0] = pIndexingOutputConfig.getSearchTokensTableName();
        // The manual filter is appended after the indexing property SQL. Formatting with no
        // arguments resolves MessageFormat quoting, so doubled single quotes become one. Any {n}
        // pattern left in the SQL stays unreplaced.
        placeholders[1] = MessageFormat.format(pIndexingOutputConfig.getPropertiesForIndexingSQL(), new Object[0]) + " " + clause;
        
        buildOperation(pOperations, DATABASE_MYSQL_MANUAL_INDEX,
                placeholders);

        if (isLoggingDebug()) {
            logDebug("mainManualOperations " + pOperations);
        }

    }

    /**
     * @param pArg String
     * @param pParamType String
     * 
     * @return Object based on data type - providing ManualIndexRequestImpl.ParameterType enum
     * 
     */
    @SuppressWarnings("unused")
    @Override
    protected Object convertParameterToQueryArg(String pArg, String pParamType) {
        Object value = null;
        ParameterType paramType = null;
        
        try {
            // The type name is matched case-insensitively against the enum constants, so "string"
            // and "STRING" resolve the same way.
            paramType = ManualIndexRequestImpl.ParameterType.valueOf(pParamType.toUpperCase());
        } catch (IllegalArgumentException e) {
            if (isLoggingError()) {
                logError("failed to lookup param type" + pParamType.toUpperCase());
            }
        }
        
        // An unrecognised or mismatched type leaves paramType null, so every branch is skipped and
        // null is returned. A null pParamType throws NullPointerException at the toUpperCase call,
        // which the catch above does not handle.
        if (ParameterType.STRING.equals(paramType)) {
            // Each comma-separated piece becomes its own quoted literal, giving a list that fits
            // inside an IN clause. For example, a,b gives 'a','b'. A piece that itself contains a
            // comma cannot be expressed.
            String args[] = pArg.split(",", -1);
            String sqlStrClause = "";
            for (String arg : args) {
                // escape backslashes and quotes so the value stays a single SQL literal
                String escapedArg = arg.replace("\\", "\\\\").replace("'", "''");
                sqlStrClause += "'"+escapedArg+"',"; 
            } 
            // This trims the trailing comma left by the loop. The loop always runs at least once,
            // because split keeps empty pieces and so returns at least one element, so lastIndexOf
            // never returns -1 here.
            int lastComma = sqlStrClause.lastIndexOf(",");
            value = sqlStrClause.substring(0, lastComma);
        } else if (ParameterType.TIMESTAMP.equals(paramType)) {
            // Timestamp.valueOf accepts only the yyyy-[m]m-[d]d hh:mm:ss[.f...] form and throws
            // IllegalArgumentException otherwise. Printing the parsed value back gives a
            // normalised literal rather than the raw argument.
            Timestamp timestamp = Timestamp.valueOf(pArg);
            value = "TIMESTAMP('"+timestamp+"')";
        } else if (ParameterType.LONG.equals(paramType)) {
            // The numeric branches return boxed numbers rather than SQL text. Invalid input throws
            // NumberFormatException to the caller.
            value = Long.valueOf(pArg);
        } else if (ParameterType.INTEGER.equals(paramType)) {
            value = Integer.valueOf(pArg);
        } else if (ParameterType.DOUBLE.equals(paramType)) {
            value = Double.valueOf(pArg);
        } else if (ParameterType.FLOAT.equals(paramType)) {
            value = Float.valueOf(pArg);
        }
        
        return value;
    }


}
