/*
 * Runs one configured SQL query against a data source and turns its rows into a search response.
 * search borrows a connection from the data source and prepares searchSQL. It binds the request's
 * query text to the first parameter and collects column 1 of each row as an id, in the order the
 * rows arrive. Both dataSource and searchSQL must be set before search is called.
 */
package atg.textsearch.database;

import atg.nucleus.GenericService;
import atg.textsearch.client.SearchClientException;
import atg.textsearch.client.SearchRequest;
import atg.textsearch.client.SearchResponse;
import atg.textsearch.client.SearchSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Searches the tokens table: runs searchSQL with the query text as its one parameter and returns
 * column 1 of every row.
 */
public class DatabaseClient extends GenericService
{
  private DataSource mDataSource;

  private String mSearchSQL;

  public DataSource getDataSource()
  {
    return mDataSource;
  }

  public void setDataSource(DataSource pDataSource)
  {
    mDataSource = pDataSource;
  }

  public String getSearchSQL()
  {
    return mSearchSQL;
  }

  public void setSearchSQL(String pSearchSQL)
  {
    mSearchSQL = pSearchSQL;
  }

  public SearchResponse search(SearchRequest pRequest, SearchSession pSession)
      throws SearchClientException
  {
    List<String> ids = new ArrayList<String>();
    try (Connection connection = getDataSource().getConnection();
        PreparedStatement statement = connection.prepareStatement(getSearchSQL())) {
      // searchSQL must hold at least this one parameter marker.
      statement.setString(1, pRequest.getQuery());
      try (ResultSet rows = statement.executeQuery()) {
        while (rows.next()) {
          ids.add(rows.getString(1));
        }
      }
    } catch (SQLException e) {
      // Any SQL failure, such as a missing table, reaches the caller as a SearchClientException
      // that carries the SQLException as its cause, and no partial id list is returned.
      throw new SearchClientException("Search failed for " + pRequest.getQuery(), e);
    }
    return new SearchResponse(ids);
  }
}
