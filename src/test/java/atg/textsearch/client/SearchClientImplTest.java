/*
 * Checks the example wiring's search client end to end. After a baseline fills the tokens table,
 * searching for a word returns the ids of the matching items. A search whose SQL names a missing
 * table surfaces as a SearchClientException wrapping the SQLException.
 */
package atg.textsearch.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import atg.textsearch.ExampleTables;
import atg.textsearch.example.Start;

import java.sql.SQLException;
import java.util.Arrays;

import org.junit.Test;

public class SearchClientImplTest {

  @Test
  public void searchFindsTheIdsThatABaselineIndexed() throws Exception {
    Start start = ExampleTables.freshStart();
    start.startComponents();
    start.indexingAdmin.baseline(start.indexingOutputConfig);
    ExampleTables.awaitIndexed(start);
    SearchClient client = start.searchClient;

    SearchResponse response = client.search(new SearchRequest("bicycle"), client.beginSession());

    // Sorting into natural order keeps the check independent of the order the rows come back in.
    response.getIds().sort(null);
    assertEquals(Arrays.asList("item1", "item2"), response.getIds());
    start.stopComponents();
  }

  @Test
  public void anSqlErrorReachesTheCallerAsSearchClientException() throws Exception {
    Start start = ExampleTables.freshStart();
    // The components are not started for this test.
    start.databaseClient.setSearchSQL("SELECT id FROM no_such_table WHERE tokens = ?");
    try {
      start.searchClient.search(new SearchRequest("bicycle"), start.searchClient.beginSession());
      fail();
    } catch (SearchClientException expected) {
      assertTrue(expected.getCause() instanceof SQLException);
    }
  }
}
