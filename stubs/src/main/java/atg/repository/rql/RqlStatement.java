package atg.repository.rql;

import atg.repository.Query;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the container's query language: comparisons "property op ?N" (op one of = != &lt;
 * &lt;= &gt; &gt;=) joined by AND or OR, run as a parameterized query.
 */
public class RqlStatement {

  private static final Pattern COMPARISON = Pattern.compile("\\s*(\\w+)\\s*(=|!=|<=|>=|<|>)\\s*\\?(\\d+)\\s*");
  private static final Pattern JOIN = Pattern.compile("(?i)\\s+(AND|OR)\\s+");

  private final String mWhere;
  private final List<Integer> mParamIndexes;

  private RqlStatement(String pWhere, List<Integer> pParamIndexes) {
    mWhere = pWhere;
    mParamIndexes = pParamIndexes;
  }

  public static RqlStatement parseRqlStatement(String pRql) throws RepositoryException {
    StringBuilder where = new StringBuilder();
    List<Integer> indexes = new ArrayList<Integer>();
    Matcher join = JOIN.matcher(pRql);
    int start = 0;
    while (true) {
      boolean more = join.find();
      String comparison = pRql.substring(start, more ? join.start() : pRql.length());
      Matcher matcher = COMPARISON.matcher(comparison);
      // Any other form, such as NOT, parentheses, ALL, INCLUDES or ORDER BY, throws here, though
      // the container's RQL accepts each.
      if (!matcher.matches()) {
        throw new RepositoryException("Cannot parse RQL: " + pRql);
      }
      String operator = "!=".equals(matcher.group(2)) ? "<>" : matcher.group(2);
      where.append(matcher.group(1)).append(' ').append(operator).append(" ?");
      indexes.add(Integer.valueOf(matcher.group(3)));
      if (!more) {
        break;
      }
      where.append(' ').append(join.group(1).toUpperCase()).append(' ');
      start = join.end();
    }
    return new RqlStatement(where.toString(), indexes);
  }

  /** The items matching, or null when none do. */
  public RepositoryItem[] executeQuery(RepositoryView pView, Object[] pParams) throws RepositoryException {
    Object[] params = new Object[mParamIndexes.size()];
    for (int i = 0; i < params.length; i++) {
      params[i] = pParams[mParamIndexes.get(i)];
    }
    return pView.executeQuery(new Query(mWhere, params));
  }
}
