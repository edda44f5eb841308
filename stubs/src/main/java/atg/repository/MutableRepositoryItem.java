package atg.repository;

/**
 * Stand-in for the container's writable repository item.
 */
public interface MutableRepositoryItem extends RepositoryItem {

  void setPropertyValue(String pPropertyName, Object pValue);
}
