/*
 * Runs the indexing session against the example database that the ExampleTables.Started rule sets
 * up. It starts baseline, incremental and manual runs through IndexingAdmin and waits for each to
 * end with ExampleTables.awaitIndexed. Each test then reads back search_tokens, search_modified,
 * the search index, the session's messages and, in some tests, the write locks or the user's open
 * connections. The last test builds a two-job transactional chain by hand and runs it on the test
 * thread.
 */
package atg.textsearch.indexing.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import atg.textsearch.ExampleTables;
import atg.textsearch.example.Start;
import atg.textsearch.indexing.job.IndexingJob;
import atg.textsearch.indexing.job.TransactionalIndexingJob;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/** Baseline, incremental and manual runs of the MySQL session on MariaDB, driven through IndexingAdmin. */
public class MySQLIndexingSessionImplTest {

  @Rule
  public final ExampleTables.Started example = new ExampleTables.Started();

  /**
   * Field initializers run in the order written, so the rule already exists when this reads its
   * start components.
   */
  private final Start start = example.start;

  private List<String> messages() {
    return start.indexingOutputConfig.getIndexingInfo().getMessages();
  }

  /** The connections of this test's database user, the counting one included. */
  private int connections() throws Exception {
    // SUBSTRING_INDEX(USER(), '@', 1) keeps the part before the @, so a USER() of name@host counts
    // the rows of name; the connection running this query is one of them.
    return Integer.parseInt(ExampleTables.rows(start,
        "SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = SUBSTRING_INDEX(USER(), '@', 1)").get(0));
  }

  private String lastMessage() {
    return messages().get(messages().size() - 1);
  }

  @Test
  public void baselineFillsTheTokensTableListsEachStepAndReleasesTheLock() throws Exception {
    // A stale token row and a modified stamp for item1 must both be gone after the baseline.
    ExampleTables.update(start, "INSERT INTO search_tokens VALUES ('gone', 'old tokens')",
        "INSERT INTO search_modified VALUES ('item1', '2000-01-01 00:00:00')");

    assertTrue(start.indexingAdmin.baseline(start.indexingOutputConfig));
    ExampleTables.awaitIndexed(start);

    // Each row is the id followed by the tokens, which hold the item's name and then its
    // description, for all five example items.
    assertEquals(Arrays.asList("item1 Road bicycle A light road bicycle with carbon wheels",
        "item2 Mountain bicycle A sturdy mountain bicycle with suspension", "item3 Kettle An electric kettle of stainless steel",
        "item4 Teapot A porcelain teapot for green tea", "item5 Lantern A camping lantern with a rechargeable battery"),
        ExampleTables.rows(start, "SELECT id, tokens FROM search_tokens ORDER BY id"));
    assertEquals(0, ExampleTables.rows(start, "SELECT id FROM search_modified").size());
    String steps = String.join("\n", messages());
    // Only the presence of each step's MySQL: line in the joined text is checked, not their order.
    for (String step : new String[] { "number of items to index: 5", "drop the search index", "delete the search tokens",
        "delete the modified items", "set the group_concat_max_len", "populate the search tokens", "create the search index" }) {
      assertTrue(step, steps.contains("MySQL: " + step));
    }
    assertTrue(lastMessage(), lastMessage().endsWith("Baseline indexing successfully completed."));
    assertEquals(1, ExampleTables.rows(start, "SHOW INDEX FROM search_tokens WHERE Key_name = 'search_tokens_idx'").size());
    // A new owner gets both write locks with a timeout of 0 only if the run let go of them.
    assertTrue(start.clientLockManager.acquireWriteLock("ItemIndexing", new Object(), 0));
    assertTrue(start.clientLockManager.acquireWriteLock("IndexingLockManager", new Object(), 0));
  }

  @Test
  public void aFailingStepIsRolledBackAndReportedAsFailed() throws Exception {
    ExampleTables.update(start, "INSERT INTO search_tokens VALUES ('kept', 'old tokens')");
    // No such column exists, so the populate step fails after the earlier steps have run.
    start.indexingOutputConfig.setPropertiesForIndexingSQL("SELECT i.id, i.no_such_column FROM example_item i WHERE 1 = 1");
    int connectionsBefore = connections();

    assertTrue(start.indexingAdmin.baseline(start.indexingOutputConfig));
    ExampleTables.awaitIndexed(start);
    // Waits up to 40 times 50 ms for connections the failed run opened to close; none may stay
    // open beyond the count taken before.
    for (int i = 0; i < 40 && connections() > connectionsBefore; i++) {
      Thread.sleep(50);
    }
    assertTrue(connections() <= connectionsBefore);

    assertTrue(messages().stream().anyMatch(m -> m.endsWith("Rolling back: MySQL: drop the search index")));
    assertTrue(lastMessage(), lastMessage().endsWith("Baseline indexing failed to complete."));
    // The pre-run row survives and the index exists again, so the earlier delete and drop steps
    // were undone.
    assertEquals(Arrays.asList("kept old tokens"), ExampleTables.rows(start, "SELECT id, tokens FROM search_tokens"));
    assertEquals(1, ExampleTables.rows(start, "SHOW INDEX FROM search_tokens WHERE Key_name = 'search_tokens_idx'").size());
    assertTrue(start.clientLockManager.acquireWriteLock("ItemIndexing", new Object(), 0));
  }

  @Test
  public void incrementalRunIndexesTheItemsStampedInTheModifiedTable() throws Exception {
    // Both items are renamed but only item2 is stamped, so the incremental run indexes item2 alone
    // and item1's new name stays out of the table.
    ExampleTables.update(start, "UPDATE example_item SET name = 'Gravel bicycle' WHERE id IN ('item1', 'item2')",
        "INSERT INTO search_modified VALUES ('item2', NOW())");

    assertTrue(start.indexingAdmin.increment(start.indexingOutputConfig));
    ExampleTables.awaitIndexed(start);

    assertEquals(Arrays.asList("item2 Gravel bicycle A sturdy mountain bicycle with suspension"),
        ExampleTables.rows(start, "SELECT id, tokens FROM search_tokens"));
    assertTrue(lastMessage(), lastMessage().endsWith("Incremental indexing successfully completed."));
  }

  @Test
  public void manualRunIndexesTheItemsNamedByTheRequestValues() throws Exception {
    // The manual run takes its ids from this comma-separated request value.
    start.itemsById.addToParameterNameValueMap("ids", "item3,item5");

    assertTrue(start.indexingAdmin.manual(start.indexingOutputConfig));
    ExampleTables.awaitIndexed(start);

    assertEquals(Arrays.asList("item3", "item5"), ExampleTables.rows(start, "SELECT id FROM search_tokens ORDER BY id"));
    assertTrue(messages().get(0).endsWith("MySQL: index the requested items"));
    assertTrue(lastMessage(), lastMessage().endsWith("Manual indexing successfully completed."));
    assertFalse(start.indexingSession.isIndexing());
  }

  @Test
  public void aLaterJobsFailureCommitsTheCompensationsOfTheJobBeforeIt() throws Exception {
    // The first map holds the job's forward statement and the second its compensation; the copy
    // job's compensation deletes what it inserted.
    IndexingJob copy = start.indexingSession.buildIndexingJob(TransactionalIndexingJob.class, start.indexingOutputConfig,
        Collections.singletonMap("copy", "INSERT INTO search_tokens (id, tokens) SELECT id, name FROM example_item"),
        Collections.singletonMap("copy", "DELETE FROM search_tokens"));
    // The child inserts a NULL id, which fails and makes the chain fail after copy has already
    // written its rows.
    copy.setChild(start.indexingSession.buildIndexingJob(TransactionalIndexingJob.class, start.indexingOutputConfig,
        Collections.singletonMap("fail", "INSERT INTO search_tokens (id) VALUES (NULL)"), null));

    copy.process();

    // No rows left means the copy job's compensating DELETE took effect despite the child's
    // failure.
    assertEquals(0, ExampleTables.rows(start, "SELECT id FROM search_tokens").size());
  }
}
