/*
 * Runs baselines whose steps are DatabaseOperationImpl objects built by the test, then checks the
 * messages the run records and the tokens table it leaves behind. A notifying count reports its
 * value and a copy commits. A duplicate insert makes its step roll back and the baseline fail. A
 * step that carries only rollback SQL undoes an earlier copy when a later step fails.
 */
package atg.textsearch.indexing.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import atg.textsearch.ExampleTables;
import atg.textsearch.example.Start;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

/** A baseline through the session's baselineOperations, placeholders filled from the config's properties. */
public class DatabaseOperationImplTest {

  @Rule
  public final ExampleTables.Started example = new ExampleTables.Started();

  private final Start start = example.start;

  /**
   * Uses pMessage as both the name and the message; the property names are keyed "0", "1" and so
   * on in argument order, matching the placeholders {0}, {1} in pSql.
   */
  private static DatabaseOperationImpl operation(String pMessage, String pSql, String... pPlaceholderProperties) {
    DatabaseOperationImpl operation = new DatabaseOperationImpl();
    operation.setName(pMessage);
    operation.setMessage(pMessage);
    operation.setSQL(pSql);
    Map<String, String> placeholders = new LinkedHashMap<String, String>();
    for (int i = 0; i < pPlaceholderProperties.length; i++) {
      placeholders.put(String.valueOf(i), pPlaceholderProperties[i]);
    }
    operation.setSQLPlaceholdersMap(placeholders);
    return operation;
  }

  /**
   * Replaces the session's baseline steps before starting the baseline; baseline must accept the
   * run, or the test fails before it waits.
   */
  private List<String> runBaseline(DatabaseOperation... pOperations) throws Exception {
    start.indexingSession.setBaselineOperations(pOperations);
    assertTrue(start.indexingAdmin.baseline(start.indexingOutputConfig));
    ExampleTables.awaitIndexed(start);
    return start.indexingOutputConfig.getIndexingInfo().getMessages();
  }

  @Test
  public void aNotifyingSelectReportsItsValueAndATransactionalStepCommits() throws Exception {
    DatabaseOperationImpl count = operation("Items:", "SELECT COUNT(*) FROM {0}", "itemTableName");
    count.setNotificationEnabled(true);
    DatabaseOperationImpl copy = operation("Copy the names", "INSERT INTO {0} (id, tokens) SELECT id, name FROM {1}",
        "searchTokensTableName", "itemTableName");

    List<String> messages = runBaseline(count, copy);

    // Message 1 holds the count's value, 5 items, because notification is enabled; message 3 marks
    // the copy as complete, and message 4 marks the whole baseline as complete.
    assertTrue(messages.toString(), messages.get(1).endsWith(" Items: 5"));
    assertTrue(messages.toString(), messages.get(3).endsWith("COMPLETED\tCopy the names"));
    assertTrue(messages.toString(), messages.get(4).endsWith("Baseline indexing successfully completed."));
    assertEquals(5, ExampleTables.rows(start, "SELECT id FROM search_tokens").size());
  }

  @Test
  public void aFailingStepRollsBackAndFailsTheChain() throws Exception {
    DatabaseOperationImpl copy = operation("Copy the names", "INSERT INTO {0} (id, tokens) SELECT id, name FROM {1}",
        "searchTokensTableName", "itemTableName");
    // This inserts item1 again after the copy has already added it, so this step is the one that
    // fails.
    DatabaseOperationImpl duplicate = operation("Add a duplicate", "INSERT INTO {0} (id, tokens) VALUES (''item1'', ''again'')",
        "searchTokensTableName");
    // The rollback empties the whole tokens table, so the five copied rows are removed along with
    // the failed insert.
    duplicate.setRollbackSQL("DELETE FROM {0}");
    duplicate.setRollbackSQLPlaceholdersMap(Collections.singletonMap("0", "searchTokensTableName"));

    List<String> messages = runBaseline(copy, duplicate);

    assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.endsWith("Error in operation, performing a rollback.")));
    assertTrue(messages.toString(), messages.get(messages.size() - 1).endsWith("Baseline indexing failed to complete."));
    assertEquals(0, ExampleTables.rows(start, "SELECT id FROM search_tokens").size());
  }

  @Test
  public void aStepWithOnlyRollbackSqlCompensatesWhenALaterStepFails() throws Exception {
    DatabaseOperationImpl copy = operation("Copy the names", "INSERT INTO {0} (id, tokens) SELECT id, name FROM {1}",
        "searchTokensTableName", "itemTableName");
    // With no SQL and no placeholders this step does nothing on the way forward and serves only to
    // supply rollback SQL.
    DatabaseOperationImpl undoCopy = operation("Undo the copy", null);
    undoCopy.setSQLPlaceholdersMap(null);
    undoCopy.setRollbackSQL("DELETE FROM {0}");
    undoCopy.setRollbackSQLPlaceholdersMap(Collections.singletonMap("0", "searchTokensTableName"));
    DatabaseOperationImpl duplicate = operation("Add a duplicate", "INSERT INTO {0} (id, tokens) VALUES (''item1'', ''again'')",
        "searchTokensTableName");

    List<String> messages = runBaseline(copy, undoCopy, duplicate);

    assertTrue(messages.toString(), messages.get(messages.size() - 1).endsWith("Baseline indexing failed to complete."));
    // The failing step has no rollback SQL of its own, so the empty table shows that the earlier
    // step's rollback ran.
    assertEquals(0, ExampleTables.rows(start, "SELECT id FROM search_tokens").size());
  }
}
