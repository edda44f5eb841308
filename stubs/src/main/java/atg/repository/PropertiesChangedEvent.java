package atg.repository;

import java.util.Map;

/**
 * Stand-in for the container's item change event: its type, the item, its id and, for an update,
 * the new value of each changed property.
 */
public class PropertiesChangedEvent {

  public static final int UPDATE = 0;
  public static final int DELETE = 1;
  public static final int INSERT = 2;

  private final int mType;
  private final RepositoryItem mItem;
  private final String mRepositoryId;
  private final Map<?, ?> mProperties;

  public PropertiesChangedEvent(int pType, RepositoryItem pItem, String pRepositoryId, Map<?, ?> pProperties) {
    mType = pType;
    mItem = pItem;
    mRepositoryId = pRepositoryId;
    mProperties = pProperties;
  }

  public int getType() {
    return mType;
  }

  public RepositoryItem getItem() {
    return mItem;
  }

  public String getRepositoryId() {
    return mRepositoryId;
  }

  public Map getProperties() {
    return mProperties;
  }
}
