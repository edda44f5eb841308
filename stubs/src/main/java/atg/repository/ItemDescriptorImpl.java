package atg.repository;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the container's item descriptor: its properties changed listeners.
 */
public class ItemDescriptorImpl implements RepositoryItemDescriptor {

  private final List<PropertiesChangedListener> mListeners = new CopyOnWriteArrayList<PropertiesChangedListener>();

  public void addPropertiesChangedListener(PropertiesChangedListener pListener) {
    mListeners.add(pListener);
  }

  public void removePropertiesChangedListener(PropertiesChangedListener pListener) {
    mListeners.remove(pListener);
  }

  /** Hands the event to each listener. */
  public void firePropertiesChangedEvent(PropertiesChangedEvent pEvent) {
    for (PropertiesChangedListener listener : mListeners) {
      listener.propertiesChanged(pEvent);
    }
  }
}
