package atg.repository;

import java.util.NoSuchElementException;

/**
 * Stand-in for the container's paged query: all items of a view, a page at a time, ordered by id.
 */
public class PagedQueryIterator {

  private final RepositoryView mView;
  private final String mIdProperty;
  private int mPageSize = 1000;
  private int mOffset;

  public PagedQueryIterator(RepositoryView pView, String pIdProperty) {
    mView = pView;
    mIdProperty = pIdProperty;
  }

  public void setPageSize(int pPageSize) {
    mPageSize = pPageSize;
  }

  /** The next page; NoSuchElementException after the last one. */
  public RepositoryItem[] next() {
    Query query = new Query(null, null);
    query.mOrderBy = mIdProperty;
    query.mOffset = mOffset;
    query.mLimit = mPageSize;
    RepositoryItem[] page;
    try {
      page = mView.executeQuery(query);
    } catch (RepositoryException e) {
      throw new IllegalStateException(e);
    }
    if (page == null) {
      throw new NoSuchElementException();
    }
    mOffset += page.length;
    return page;
  }
}
