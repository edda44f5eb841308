/*
 * Loads the Oracle, MSSQL and DB2 indexing sessions from their properties files. It then checks,
 * as regular expressions, the message and SQL of each step they place into ordered maps for
 * baseline, incremental and manual runs. It also checks how each session, MySQL included, turns a
 * raw parameter string into a query argument for each type name. No database server is involved;
 * the config comes from the example wiring.
 */
package atg.textsearch.indexing.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import atg.textsearch.ExampleTables;
import atg.textsearch.example.Start;
import atg.textsearch.indexing.IndexingOutputConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** The SQL that the Oracle, MSSQL and DB2 sessions build from their settings files (no server here). */
public class DatabaseSessionsSqlTest {

  /**
   * The items select each session builds: the id, plus the name and description joined by a space.
   * The patterns wrap it in \Q and \E so that its parentheses and dots match literally.
   */
  private static final String ITEMS = "SELECT i.id, CONCAT_WS(CHAR(32), i.name, i.description) FROM example_item i";
  /**
   * Matches the timestamp written into each delete-modified step, whose exact value the test
   * cannot know in advance.
   */
  private static final String NOW = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";

  private IndexingOutputConfig config;

  @Before
  public void wire() throws Exception {
    Start start = ExampleTables.freshStart();
    config = start.indexingOutputConfig;
    // One of the comma-separated ids contains a quote, so the manual steps must show it doubled,
    // as 'it''em2'.
    start.itemsById.addToParameterNameValueMap("ids", "item1,it'em2");
    Map<String, String> mssql = new LinkedHashMap<String, String>();
    mssql.put("key.index.name", "pk_search_tokens");
    mssql.put("fulltext.catalog.name", "search_catalog");
    // MSSQL's CREATE FULLTEXT INDEX statement names the key index and the catalog given under
    // these two keys.
    config.setAdditionlIndexingInformation(mssql);
  }

  /**
   * Returns the session with its own type, so each test can call the builders specific to that
   * database.
   */
  private static <T extends DatabaseIndexingSessionImpl> T load(T pSession, String pDatabase) throws Exception {
    Start.loadSqlSettings(pSession, "atg/textsearch/indexing/session/" + pDatabase + ".properties");
    return pSession;
  }

  /** The operations as "message: SQL", in order. */
  private static List<String> steps(Map<String, String> pOperations) {
    List<String> steps = new ArrayList<String>();
    // The maps passed in are LinkedHashMaps, so the steps keep the order in which the builders
    // added them.
    pOperations.forEach((message, sql) -> steps.add(message + ": " + sql));
    return steps;
  }

  /**
   * The counts are compared first, so a missing or extra step fails with the whole list shown;
   * each step must then match its pattern in full, because String.matches anchors both ends.
   */
  private static void assertSteps(Map<String, String> pOperations, String... pPatterns) {
    List<String> steps = steps(pOperations);
    assertEquals(steps.toString(), pPatterns.length, steps.size());
    for (int i = 0; i < pPatterns.length; i++) {
      assertTrue(steps.get(i) + " ~ " + pPatterns[i], steps.get(i).matches(pPatterns[i]));
    }
  }

  @Test
  public void oracleBuildsItsOperations() throws Exception {
    OracleIndexingSessionImpl session = load(new OracleIndexingSessionImpl(), "oracle");
    Map<String, String> operations = new LinkedHashMap<String, String>();
    Map<String, String> rollbacks = new LinkedHashMap<String, String>();
    session.buildTotalNumberOfEntitiesOperation(operations, config);
    // One map collects the count and all three kinds of run, so the expected order below is count,
    // baseline, incremental, manual.
    session.mainBaselineOperations(operations, rollbacks, config);
    session.mainIncrementalOperations(operations, rollbacks, config);
    session.mainManualOperations(operations, rollbacks, config);

    // The double colon appears because the count's message already ends in a colon before the ": "
    // joiner.
    assertSteps(operations,
        "Oracle: number of items to index:: SELECT COUNT\\(id\\) FROM example_item",
        "Oracle: drop the search index: DROP INDEX search_tokens_idx",
        "Oracle: delete the search tokens: DELETE FROM search_tokens",
        "Oracle: delete the modified items: DELETE FROM search_modified WHERE modified <= TO_TIMESTAMP\\('" + NOW
            + "', 'yyyy-MM-dd HH:mi:ss'\\)",
        "Oracle: populate the search tokens: INSERT INTO search_tokens \\(id, tokens\\) \\Q" + ITEMS + " WHERE 1 = 1\\E",
        "Oracle: create the search index: CREATE INDEX search_tokens_idx ON search_tokens \\(tokens\\) INDEXTYPE IS CTXSYS.CONTEXT",
        "Oracle: index the modified items: MERGE INTO search_tokens t USING \\(\\Q" + ITEMS
            + " JOIN search_modified m ON m.id = i.id\\E\\) s ON .*",
        "Oracle: index the requested items: MERGE INTO search_tokens t USING \\(\\Q" + ITEMS
            + " WHERE 1 = 1 AND i.id IN ('item1','it''em2')\\E\\) s ON .*");
    // On Oracle only the drop-index step has rollback SQL, which recreates the index.
    assertSteps(rollbacks, "Oracle: drop the search index: CREATE INDEX search_tokens_idx ON search_tokens .*");
  }

  @Test
  public void mssqlBuildsItsOperations() throws Exception {
    MSSQLIndexingSessionImpl session = load(new MSSQLIndexingSessionImpl(), "mssql");
    Map<String, String> preDML = new LinkedHashMap<String, String>();
    Map<String, String> preDMLRollbacks = new LinkedHashMap<String, String>();
    Map<String, String> operations = new LinkedHashMap<String, String>();
    Map<String, String> postDML = new LinkedHashMap<String, String>();
    // MSSQL drops its full-text index before the data changes and recreates it afterwards, using
    // the same statement it registers as the drop's rollback.
    session.preDMLOperations(preDML, preDMLRollbacks, config);
    session.buildTotalNumberOfEntitiesOperation(operations, config);
    // The null rollback map passes here, and the DB2 test passes one too.
    session.mainBaselineOperations(operations, null, config);
    session.mainIncrementalOperations(operations, null, config);
    session.mainManualOperations(operations, null, config);
    session.postDMLOperations(postDML, null, config);

    String create = "MSSQL: create the full-text index: CREATE FULLTEXT INDEX ON search_tokens \\(tokens\\)"
        + " KEY INDEX pk_search_tokens ON search_catalog";
    assertSteps(preDML, "MSSQL: drop the full-text index: DROP FULLTEXT INDEX ON search_tokens");
    assertSteps(preDMLRollbacks, create);
    assertSteps(postDML, create);
    // MSSQL's main list has no index steps, and its incremental step deletes the modified ids and
    // inserts them again instead of merging.
    assertSteps(operations,
        "MSSQL: number of items to index:: SELECT COUNT\\(id\\) FROM example_item",
        "MSSQL: delete the search tokens: DELETE FROM search_tokens",
        "MSSQL: delete the modified items: DELETE FROM search_modified WHERE modified <= '" + NOW + "'",
        "MSSQL: populate the search tokens: INSERT INTO search_tokens \\(id, tokens\\) \\Q" + ITEMS + " WHERE 1 = 1\\E",
        "MSSQL: index the modified items: DELETE FROM search_tokens WHERE id IN \\(SELECT id FROM search_modified\\);"
            + " INSERT INTO search_tokens \\Q" + ITEMS + " JOIN search_modified m ON m.id = i.id\\E",
        "MSSQL: index the requested items: MERGE search_tokens AS t USING \\(\\Q" + ITEMS
            + " WHERE 1 = 1 AND i.id IN ('item1','it''em2')\\E\\) AS s ON .*");
  }

  @Test
  public void db2BuildsItsOperations() throws Exception {
    DB2IndexingSessionImpl session = load(new DB2IndexingSessionImpl(), "db2");
    Map<String, String> operations = new LinkedHashMap<String, String>();
    session.buildTotalNumberOfEntitiesOperation(operations, config);
    session.mainBaselineOperations(operations, null, config);
    session.mainIncrementalOperations(operations, null, config);
    session.mainManualOperations(operations, null, config);

    // The same steps as Oracle, minus the drop-index and create-index steps.
    assertSteps(operations,
        "DB2: number of items to index:: SELECT COUNT\\(id\\) FROM example_item",
        "DB2: delete the search tokens: DELETE FROM search_tokens",
        "DB2: delete the modified items: DELETE FROM search_modified WHERE modified <= TO_TIMESTAMP\\('" + NOW
            + "', 'yyyy-MM-dd HH:mi:ss'\\)",
        "DB2: populate the search tokens: INSERT INTO search_tokens \\(id, tokens\\) \\Q" + ITEMS + " WHERE 1 = 1\\E",
        "DB2: index the modified items: MERGE INTO search_tokens t USING \\(\\Q" + ITEMS
            + " JOIN search_modified m ON m.id = i.id\\E\\) s ON .*",
        "DB2: index the requested items: MERGE INTO search_tokens t USING \\(\\Q" + ITEMS
            + " WHERE 1 = 1 AND i.id IN ('item1','it''em2')\\E\\) s ON .*");
  }

  @Test
  public void eachSessionConvertsEachParameterType() {
    // Position i in sessions lines up with position i in both expected arrays.
    DatabaseIndexingSessionImpl[] sessions = { new MySQLIndexingSessionImpl(), new OracleIndexingSessionImpl(),
        new MSSQLIndexingSessionImpl(), new DB2IndexingSessionImpl() };
    String[] timestamps = { "TIMESTAMP('2026-01-02 03:04:05.0')", "TO_TIMESTAMP('2026-01-02 03:04:05.0', 'yyyy-mm-dd hh24:mi:ss')",
        "CONVERT(DateTime, '2026-01-02 03:04:05.0')", "TO_TIMESTAMP('2026-01-02 03:04:05.0', 'yyyy-mm-dd hh24:mi:ss')" };
    // Each session splits on commas, quotes each value and doubles the quote; only MySQL also
    // doubles the backslash.
    String[] strings = { "'a','b''c\\\\d'", "'a','b''c\\d'", "'a','b''c\\d'", "'a','b''c\\d'" };
    for (int i = 0; i < sessions.length; i++) {
      DatabaseIndexingSessionImpl session = sessions[i];
      // The type names appear in lower, title and upper case, and each one converts.
      assertEquals(strings[i], session.convertParameterToQueryArg("a,b'c\\d", "string"));
      assertEquals(timestamps[i], session.convertParameterToQueryArg("2026-01-02 03:04:05", "TIMESTAMP"));
      // Numbers come back as boxed Long, Integer, Double and Float values, not as SQL text.
      assertEquals(7L, session.convertParameterToQueryArg("7", "LONG"));
      assertEquals(7, session.convertParameterToQueryArg("7", "Integer"));
      assertEquals(1.5d, session.convertParameterToQueryArg("1.5", "DOUBLE"));
      assertEquals(1.5f, session.convertParameterToQueryArg("1.5", "FLOAT"));
      // DATE yields null rather than a value.
      assertNull(session.convertParameterToQueryArg("7", "DATE"));
    }
  }
}
