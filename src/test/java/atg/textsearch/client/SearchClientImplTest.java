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
  public void searchReturnsTheIdsWhoseTokensMatch() throws Exception {
    Start start = ExampleTables.freshStart();
    ExampleTables.update(start, "INSERT INTO search_tokens VALUES ('a', 'red bicycle'), ('b', 'green teapot'),"
        + " ('c', 'blue bicycle bell')");
    SearchClient client = start.searchClient;

    SearchResponse response = client.search(new SearchRequest("bicycle"), client.beginSession());

    response.getIds().sort(null);
    assertEquals(Arrays.asList("a", "c"), response.getIds());
  }

  @Test
  public void anSqlErrorReachesTheCallerAsSearchClientException() throws Exception {
    Start start = ExampleTables.freshStart();
    start.databaseClient.setSearchSQL("SELECT id FROM no_such_table WHERE tokens = ?");
    try {
      start.searchClient.search(new SearchRequest("bicycle"), start.searchClient.beginSession());
      fail();
    } catch (SearchClientException expected) {
      assertTrue(expected.getCause() instanceof SQLException);
    }
  }
}
