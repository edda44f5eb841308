package atg.repository;

/**
 * Stand-in for the container's query: a condition with its parameters (none for all items), and
 * an optional order and page.
 */
public class Query {

  final String mWhere;
  final Object[] mParams;
  String mOrderBy;
  int mOffset;
  int mLimit = -1;

  public Query(String pWhere, Object[] pParams) {
    mWhere = pWhere;
    mParams = pParams == null ? new Object[0] : pParams;
  }

  public String getWhere() {
    return mWhere;
  }

  public Object[] getParams() {
    return mParams;
  }

  public String getOrderBy() {
    return mOrderBy;
  }

  public int getOffset() {
    return mOffset;
  }

  public int getLimit() {
    return mLimit;
  }
}
