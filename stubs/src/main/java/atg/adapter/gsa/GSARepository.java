/*
 * Unlike the container's SQL repository, which runs its statements inside the thread's JTA
 * transaction, this stub sends every statement on a fresh connection from the DataSource and makes
 * no use of the transaction manager it is given. Each insert, update and delete therefore follows
 * that connection's own commit setting, and none is rolled back with a surrounding transaction.
 */
package atg.adapter.gsa;

import atg.nucleus.GenericService;
import atg.repository.ItemDescriptorImpl;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.PropertiesChangedEvent;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.sql.DataSource;
import javax.transaction.TransactionManager;

/**
 * Stand-in for the container's SQL repository, over a DataSource: each item descriptor is a table
 * (the tables property maps descriptor names to table names) keyed by column id, and an item's
 * properties are its row's columns. After each add, update and remove the descriptor's listeners
 * get a PropertiesChangedEvent. No cache is kept.
 */
public class GSARepository extends GenericService implements MutableRepository {

  private static final Pattern NAME = Pattern.compile("\\w+");
  private static final String ID = "id";

  private DataSource mDataSource;
  private TransactionManager mTransactionManager;
  private Map<String, String> mTables = new LinkedHashMap<String, String>();
  private final Map<String, ItemDescriptorImpl> mDescriptors = new ConcurrentHashMap<String, ItemDescriptorImpl>();

  public DataSource getDataSource() {
    return mDataSource;
  }

  public void setDataSource(DataSource pDataSource) {
    mDataSource = pDataSource;
  }

  public TransactionManager getTransactionManager() {
    return mTransactionManager;
  }

  public void setTransactionManager(TransactionManager pTransactionManager) {
    mTransactionManager = pTransactionManager;
  }

  public Map<String, String> getTables() {
    return mTables;
  }

  public void setTables(Map<String, String> pTables) {
    mTables = pTables;
  }

  public Connection getConnection() throws SQLException {
    return getDataSource().getConnection();
  }

  /** Nothing to drop: no cache is kept. */
  public void invalidateCaches() {
  }

  public ItemDescriptorImpl getItemDescriptor(String pName) throws RepositoryException {
    table(pName);
    return mDescriptors.computeIfAbsent(pName, pKey -> new ItemDescriptorImpl());
  }

  public RepositoryView getView(String pName) throws RepositoryException {
    return new View(pName, table(pName));
  }

  public RepositoryItem getItem(String pId, String pDescriptorName) throws RepositoryException {
    List<Item> items = select(pDescriptorName, new Query(ID + " = ?", new Object[] { pId }));
    return items.isEmpty() ? null : items.get(0);
  }

  public MutableRepositoryItem getItemForUpdate(String pId, String pDescriptorName) throws RepositoryException {
    return (MutableRepositoryItem) getItem(pId, pDescriptorName);
  }

  public MutableRepositoryItem createItem(String pId, String pDescriptorName) throws RepositoryException {
    table(pDescriptorName);
    return new Item(pDescriptorName, pId);
  }

  public RepositoryItem addItem(MutableRepositoryItem pItem) throws RepositoryException {
    Item item = (Item) pItem;
    List<Object> values = new ArrayList<Object>();
    values.add(item.mId);
    StringBuilder columns = new StringBuilder(ID);
    StringBuilder marks = new StringBuilder("?");
    for (Map.Entry<String, Object> entry : item.mValues.entrySet()) {
      columns.append(", ").append(column(entry.getKey()));
      marks.append(", ?");
      values.add(entry.getValue());
    }
    update("INSERT INTO " + table(item.mDescriptor) + " (" + columns + ") VALUES (" + marks + ")", values);
    item.mChanged.clear();
    fire(item.mDescriptor, PropertiesChangedEvent.INSERT, item, item.mId, null);
    return item;
  }

  public void updateItem(MutableRepositoryItem pItem) throws RepositoryException {
    Item item = (Item) pItem;
    if (item.mChanged.isEmpty()) {
      return;
    }
    List<Object> values = new ArrayList<Object>();
    Map<GSAPropertyDescriptor, Object> changed = new LinkedHashMap<GSAPropertyDescriptor, Object>();
    StringBuilder sets = new StringBuilder();
    for (String name : item.mChanged) {
      sets.append(sets.length() == 0 ? "" : ", ").append(column(name)).append(" = ?");
      values.add(item.mValues.get(name));
      changed.put(new GSAPropertyDescriptor(name), item.mValues.get(name));
    }
    values.add(item.mId);
    update("UPDATE " + table(item.mDescriptor) + " SET " + sets + " WHERE " + ID + " = ?", values);
    item.mChanged.clear();
    fire(item.mDescriptor, PropertiesChangedEvent.UPDATE, item, item.mId, changed);
  }

  public void removeItem(String pId, String pDescriptorName) throws RepositoryException {
    List<Object> values = new ArrayList<Object>();
    values.add(pId);
    update("DELETE FROM " + table(pDescriptorName) + " WHERE " + ID + " = ?", values);
    fire(pDescriptorName, PropertiesChangedEvent.DELETE, null, pId, null);
  }

  private void fire(String pDescriptorName, int pType, RepositoryItem pItem, String pId, Map<?, ?> pProperties)
      throws RepositoryException {
    getItemDescriptor(pDescriptorName).firePropertiesChangedEvent(new PropertiesChangedEvent(pType, pItem, pId, pProperties));
  }

  private String table(String pDescriptorName) throws RepositoryException {
    String table = getTables().get(pDescriptorName);
    if (table == null) {
      throw new RepositoryException("No item descriptor " + pDescriptorName);
    }
    return column(table);
  }

  private static String column(String pName) throws RepositoryException {
    if (!NAME.matcher(pName).matches()) {
      throw new RepositoryException("Not a column name: " + pName);
    }
    return pName;
  }

  private void update(String pSql, List<Object> pValues) throws RepositoryException {
    try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(pSql)) {
      bind(statement, pValues.toArray());
      statement.executeUpdate();
    } catch (SQLException e) {
      throw new RepositoryException(e);
    }
  }

  private static void bind(PreparedStatement pStatement, Object[] pValues) throws SQLException {
    for (int i = 0; i < pValues.length; i++) {
      pStatement.setObject(i + 1, pValues[i]);
    }
  }

  private List<Item> select(String pDescriptorName, Query pQuery) throws RepositoryException {
    StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table(pDescriptorName));
    if (pQuery.getWhere() != null) {
      sql.append(" WHERE ").append(pQuery.getWhere());
    }
    if (pQuery.getOrderBy() != null) {
      sql.append(" ORDER BY ").append(column(pQuery.getOrderBy()));
    }
    if (pQuery.getLimit() >= 0) {
      sql.append(" LIMIT ").append(pQuery.getLimit()).append(" OFFSET ").append(pQuery.getOffset());
    }
    List<Item> items = new ArrayList<Item>();
    try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql.toString())) {
      bind(statement, pQuery.getParams());
      try (ResultSet rows = statement.executeQuery()) {
        ResultSetMetaData meta = rows.getMetaData();
        while (rows.next()) {
          Item item = new Item(pDescriptorName, rows.getString(ID));
          for (int c = 1; c <= meta.getColumnCount(); c++) {
            if (!ID.equalsIgnoreCase(meta.getColumnLabel(c))) {
              item.mValues.put(meta.getColumnLabel(c), rows.getObject(c));
            }
          }
          items.add(item);
        }
      }
    } catch (SQLException e) {
      throw new RepositoryException(e);
    }
    return items;
  }

  /** The view of one item descriptor. */
  private class View implements RepositoryView, QueryBuilder {

    private final String mDescriptorName;
    private final String mTable;

    View(String pDescriptorName, String pTable) {
      mDescriptorName = pDescriptorName;
      mTable = pTable;
    }

    public QueryBuilder getQueryBuilder() {
      return this;
    }

    public Query createUnconstrainedQuery() {
      return new Query(null, null);
    }

    public int executeCountQuery(Query pQuery) throws RepositoryException {
      String sql = "SELECT COUNT(*) FROM " + mTable + (pQuery.getWhere() == null ? "" : " WHERE " + pQuery.getWhere());
      try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
        bind(statement, pQuery.getParams());
        try (ResultSet rows = statement.executeQuery()) {
          rows.next();
          return rows.getInt(1);
        }
      } catch (SQLException e) {
        throw new RepositoryException(e);
      }
    }

    public RepositoryItem[] executeQuery(Query pQuery) throws RepositoryException {
      List<Item> items = select(mDescriptorName, pQuery);
      return items.isEmpty() ? null : items.toArray(new RepositoryItem[0]);
    }
  }

  /** A row: the id and the other columns by name. */
  private static class Item implements MutableRepositoryItem {

    final String mDescriptor;
    final String mId;
    final Map<String, Object> mValues = new LinkedHashMap<String, Object>();
    final Set<String> mChanged = new LinkedHashSet<String>();

    Item(String pDescriptor, String pId) {
      mDescriptor = pDescriptor;
      mId = pId;
    }

    public String getRepositoryId() {
      return mId;
    }

    public String getItemDisplayName() {
      return mDescriptor + ":" + mId;
    }

    public Object getPropertyValue(String pPropertyName) {
      return ID.equalsIgnoreCase(pPropertyName) ? mId : mValues.get(pPropertyName);
    }

    /** The id is the key the item was created with, so setting it changes nothing. */
    public void setPropertyValue(String pPropertyName, Object pValue) {
      if (!ID.equalsIgnoreCase(pPropertyName)) {
        mValues.put(pPropertyName, pValue);
        mChanged.add(pPropertyName);
      }
    }

    @Override
    public String toString() {
      return getItemDisplayName();
    }
  }
}
