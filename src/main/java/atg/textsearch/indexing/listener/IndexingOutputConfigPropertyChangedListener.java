/*
 * Declares a repository property-change listener for indexing output that restates the single
 * propertiesChanged callback it inherits.
 */
package atg.textsearch.indexing.listener;

import atg.repository.PropertiesChangedEvent;
import atg.repository.PropertiesChangedListener;

public interface IndexingOutputConfigPropertyChangedListener extends PropertiesChangedListener {
  
  /**
   * $Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/listener/IndexingOutputConfigPropertyChangedListener.java#3 $$Change: 1174377 $
   */
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/listener/IndexingOutputConfigPropertyChangedListener.java#3 $$Change: 1174377 $";

  
  /**
   * Receives a change event; implementations choose the action from the event's type.
   */
  public void propertiesChanged(PropertiesChangedEvent pEvent);
}
