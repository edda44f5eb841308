package atg.textsearch;

import atg.textsearch.example.Start;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;

/**
 * The start's wiring over the example tables, filled afresh for each test.
 */
public class ExampleTables {

  /** A new wiring of the start (not started) over the example rows, with empty search and mirror tables. */
  public static Start freshStart() throws Exception {
    Start start = new Start();
    // The tables must exist before the deletes below can run.
    start.createTables();
    // Clears the mirror and search tables first, and the items table last.
    update(start, "DELETE FROM example_item_mirror", "DELETE FROM search_tokens", "DELETE FROM search_modified",
        "DELETE FROM example_item");
    // Runs again on the emptied tables; afterwards the 5 example items that the tests count are
    // present.
    start.createTables();
    return start;
  }

  /** For each test, a fresh start whose components are started before and stopped after it. */
  public static class Started extends ExternalResource {

    public final Start start;

    public Started() {
      try {
        start = freshStart();
      } catch (Exception e) {
        // The tests build this rule in a field initialiser, which cannot throw checked exceptions,
        // so failures are rethrown unchecked.
        throw new IllegalStateException(e);
      }
    }

    @Override
    protected void before() throws Throwable {
      start.startComponents();
    }

    @Override
    protected void after() {
      try {
        start.stopComponents();
      } catch (Exception e) {
        // after() cannot declare exceptions, so a failed stop is rethrown unchecked.
        throw new IllegalStateException(e);
      }
    }
  }

  public static void update(Start pStart, String... pSql) throws SQLException {
    // All statements share one connection and run in the given order; the first failure stops the
    // rest.
    try (Connection connection = pStart.dataSource.getConnection(); Statement statement = connection.createStatement()) {
      for (String sql : pSql) {
        statement.execute(sql);
      }
    }
  }

  /** Column 1 of each row, joined with the others' columns by a space. */
  public static List<String> rows(Start pStart, String pSql) throws SQLException {
    List<String> rows = new ArrayList<String>();
    try (Connection connection = pStart.dataSource.getConnection(); Statement statement = connection.createStatement();
        ResultSet result = statement.executeQuery(pSql)) {
      while (result.next()) {
        // Values pass through String.valueOf, so a SQL NULL shows as "null".
        StringBuilder row = new StringBuilder(String.valueOf(result.getObject(1)));
        // Example: a row with columns item4 and Teapot gives "item4 Teapot".
        for (int c = 2; c <= result.getMetaData().getColumnCount(); c++) {
          row.append(' ').append(result.getObject(c));
        }
        rows.add(row.toString());
      }
    }
    return rows;
  }

  /** Waits until the indexing session has finished its run. */
  public static void awaitIndexed(Start pStart) throws InterruptedException {
    // Polls every 50 ms for at most 200 rounds, about 10 seconds, then returns even if the run is
    // still going; it also returns at once if indexing has not begun.
    for (int i = 0; i < 200 && pStart.indexingSession.isIndexing(); i++) {
      Thread.sleep(50);
    }
  }
}
