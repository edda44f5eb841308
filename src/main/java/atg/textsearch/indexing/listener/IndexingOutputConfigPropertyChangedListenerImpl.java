/*
 * Turns repository property-change events into bookkeeping records in a search repository.
 * propertiesChanged() dispatches on the event type, gated by the insert, update and delete flags
 * of the listener config. An update acts only when a configured modifiable property changed: it
 * runs the config's RQL to find the item to index, then stamps the current timestamp on that
 * item's modified-item record, creating the record through insertItem() if it is absent. An insert
 * creates such a record for the event's id, and a delete removes both the modified-item record and
 * the search item for that id in one transaction. Repository errors are logged rather than thrown.
 */
package atg.textsearch.indexing.listener;

import atg.adapter.gsa.GSAPropertyDescriptor;
import atg.adapter.gsa.GSARepository;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.PropertiesChangedEvent;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;
import atg.textsearch.indexing.IndexingOutputConfig;

import java.util.Map;
import java.util.Set;

import javax.transaction.SystemException;

public class IndexingOutputConfigPropertyChangedListenerImpl implements IndexingOutputConfigPropertyChangedListener {
  
  /**
   * $Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/listener/IndexingOutputConfigPropertyChangedListenerImpl.java#4 $$Change: 1179550 $
   */
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/listener/IndexingOutputConfigPropertyChangedListenerImpl.java#4 $$Change: 1179550 $";
  
  
  /**
   * Supplies both repositories, the descriptor and property names, and the logging flags that
   * every handler uses.
   */
  private IndexingOutputConfig mIOC;
  public IndexingOutputConfig getIndexingOutputConfig() {
    return mIOC;
  }
  public void setIndexingOutputConfig( IndexingOutputConfig pIOC ) {
    mIOC = pIOC;
  }

  /**
   * Decides which event types are handled, which property changes count, and the RQL that maps an
   * event's id to the item to index.
   */
  private RepositoryItemPropertiesListenerConfig mRepositoryItemPropertiesListenerConfig;
  public RepositoryItemPropertiesListenerConfig getRepositoryItemPropertiesListenerConfig() {
    return mRepositoryItemPropertiesListenerConfig;
  }
  public void setRepositoryItemPropertiesListenerConfig( RepositoryItemPropertiesListenerConfig pRepositoryItemToIndex ) {
    this.mRepositoryItemPropertiesListenerConfig = pRepositoryItemToIndex;
  }

  public IndexingOutputConfigPropertyChangedListenerImpl( IndexingOutputConfig pIOC, RepositoryItemPropertiesListenerConfig pRIPLC ) {
    setIndexingOutputConfig( pIOC );
    setRepositoryItemPropertiesListenerConfig( pRIPLC );
  }
  
  /**
   * A handled type whose flag in the listener config is false is dropped without logging, and all
   * three flags default to false.
   */
  @Override
  public void propertiesChanged( PropertiesChangedEvent pEvent ) {
    // Any type other than update, delete and insert is ignored.
    switch ( pEvent.getType() ) {
      case PropertiesChangedEvent.UPDATE: {
        if ( getRepositoryItemPropertiesListenerConfig().isUpdateOnChange() ) {
          updateItem( pEvent );  
        } 
        break;
      }
      case PropertiesChangedEvent.DELETE: {
        if ( getRepositoryItemPropertiesListenerConfig().isDeleteOnChange() ) {
          deleteItem( pEvent );
        }
        break;
      }
      case PropertiesChangedEvent.INSERT: {
        if ( getRepositoryItemPropertiesListenerConfig().isInsertOnChange() ) {
          insertItem( pEvent );
        }
        break;
      }
    }
  }
    
  /**
   * Does nothing unless indexablePropertyChanged() reports a hit. The id passed to insertItem()
   * when no record exists is the id of the first RQL result, not the event's id, so the two can
   * differ when the RQL maps one item to another.
   */
  protected void updateItem( PropertiesChangedEvent pEvent ) {
    IndexingOutputConfig ioc = getIndexingOutputConfig();
    RepositoryItemPropertiesListenerConfig riplc = getRepositoryItemPropertiesListenerConfig();
    try {
      boolean hasChanged = indexablePropertyChanged( pEvent.getProperties(), riplc );
      if ( hasChanged ) {
        // A null query result means no match; only element 0 of a non-null result is used, so any
        // further matches are ignored.
        RepositoryItem[] itemsToIndex = getItemtoIndex( pEvent.getRepositoryId(), ioc, riplc );
        if ( null == itemsToIndex ) {
          ioc.logDebug( "No repository item found for RepositoryItemPropertiesListenerConfig [" + 
              pEvent.getRepositoryId() + "]" + riplc );
        }
        else {
          MutableRepository mutableRepository = (MutableRepository) ioc.getSearchRepository();
          if ( null != mutableRepository ) {
            String repositoryItemId = itemsToIndex[0].getRepositoryId();
            // The record is looked up under the modified-item descriptor, and a null result means
            // none exists yet, so one is created instead of updated.
            MutableRepositoryItem indexedItem =
                mutableRepository.getItemForUpdate( repositoryItemId, ioc.getModifiedItemDescriptorName() );
            if ( null == indexedItem ) {
              insertItem( repositoryItemId );
            }
            else {            
              // Only the modified property is written, set to the current date supplied by the
              // output config.
              indexedItem.setPropertyValue( ioc.getModifiedItemPropertyName(), ioc.getCurrentDateAsTimestamp() );     
              mutableRepository.updateItem( indexedItem );
              if ( isLoggingDebug() ) { 
                ioc.logDebug( "UPDATE item " + indexedItem.getItemDisplayName() + " : " + indexedItem.getRepositoryId() );
              }
            }
          }
          else {
            if ( isLoggingError() ) {
              ioc.logError( "No repository defined" );
            }
          }
        }
      }
    } 
    catch ( RepositoryException e ) {
      if ( isLoggingError() ) { 
        ioc.logError( e );
      }
    }
  }
  
  /**
   * Creates a modified-item record whose repository id equals the given id, so that later lookups
   * by that id in updateItem() and deleteItem() find it. A null or empty id is only logged, and a
   * createItem or addItem failure is logged and dropped.
   */
  protected void insertItem( String pRepositoryId ) {
    IndexingOutputConfig ioc = getIndexingOutputConfig();
      if ( null != pRepositoryId && 0 != pRepositoryId.length() ) {
          try { 
            MutableRepository mutableRepository = (MutableRepository) ioc.getSearchRepository();
            if ( null != mutableRepository ) {
              MutableRepositoryItem indexedItem = mutableRepository.createItem( pRepositoryId, ioc.getModifiedItemDescriptorName() );
              indexedItem.setPropertyValue( ioc.getModifiedItemPropertyName(), ioc.getCurrentDateAsTimestamp() );
              mutableRepository.addItem( indexedItem );
              if ( isLoggingDebug() ) {
                ioc.logDebug( "INSERT item " + indexedItem.getItemDisplayName() + " : " + indexedItem.getRepositoryId() );
              }
            }
            else {
              if ( isLoggingError() ) {
                ioc.logError( "No repository defined" );
              }
            }
          }
          catch ( RepositoryException e ) {
            if ( isLoggingError() ) {
              ioc.logError( e );
            }
          }
        }
        else {
          ioc.logDebug( "No repository ID in order to insert item." );
        }
      }
  
  protected void insertItem( PropertiesChangedEvent pEvent ) {
    insertItem( pEvent.getRepositoryId() );
  }
  
  /**
   * Begins a demarcation on the search repository's transaction manager only when that repository
   * is present, so the finally block ends one only in that case. Each record is looked up with
   * getItemForUpdate and removed by its own id, so a record missing under one descriptor is only
   * logged and does not stop the other removal.
   */
  protected void deleteItem( PropertiesChangedEvent pEvent ) {
    IndexingOutputConfig ioc = getIndexingOutputConfig();
    TransactionDemarcation td = null;
    try {
      MutableRepository mutableRepository = ( MutableRepository )ioc.getSearchRepository();
      if (null != mutableRepository) {
        td = new TransactionDemarcation();
        GSARepository repo = (GSARepository)ioc.getSearchRepository();
        td.begin(repo.getTransactionManager(), 3);
        // Both items are removed within the same transaction
          
        MutableRepositoryItem indexedItem = mutableRepository.getItemForUpdate( pEvent.getRepositoryId(), 
            ioc.getModifiedItemDescriptorName() );
        if (indexedItem != null) {
          mutableRepository.removeItem( indexedItem.getRepositoryId(), 
              ioc.getModifiedItemDescriptorName() );
          if ( isLoggingDebug() ) {
            ioc.logDebug( "DELETE modified item " + indexedItem.getItemDisplayName() 
                + " : " + indexedItem.getRepositoryId() );
          }
        } else {
          if (isLoggingDebug()) {
            ioc.logDebug("Search modified item was not found in the search repository for : " + pEvent.getRepositoryId()
                + ", " + ioc.getModifiedItemDescriptorName());
          }
        }

        MutableRepositoryItem searchItem = mutableRepository.getItemForUpdate( pEvent.getRepositoryId(),
            ioc.getSearchItemDescriptorName() );
        if (searchItem != null) {
          mutableRepository.removeItem( searchItem.getRepositoryId(), ioc.getSearchItemDescriptorName() );
          if (isLoggingDebug()) {
            ioc.logDebug(
                "DELETE search item " + searchItem.getItemDisplayName() + " : " + searchItem.getRepositoryId());
          }
        } else {
          if (isLoggingDebug()) {
            ioc.logDebug(
                "Search item was not found in the search repository for : " + pEvent.getRepositoryId() + ", " + 
                    ioc.getSearchItemDescriptorName());
          }
        }
      } else {
        if ( isLoggingError() ) {
          ioc.logError( "No repository defined" );
        }
      }
    } catch ( RepositoryException e ) {
      if ( isLoggingError() ) {
        ioc.logError( e );
      }
      // Neither removal is committed when one of them fails.
      try {
        ((GSARepository)ioc.getSearchRepository()).getTransactionManager().setRollbackOnly();
      } catch ( SystemException se ) {
        if ( isLoggingError() ) {
          ioc.logError( se );
        }
      }
    } catch (TransactionDemarcationException e) {
      if ( isLoggingError() ) {
        ioc.logError(e);
      }
    } finally {
      try {
        if (null != td) { td.end(); }
      } catch (TransactionDemarcationException e) { 
        if ( isLoggingError() ) {
          ioc.logError(e);
        }
      }
    }
  }
  
  /**
   * Returns true at the first changed property whose name matches, ignoring case, any name in the
   * config's modifiable properties. The map's keys are read as GSAPropertyDescriptor. With
   * modifiable properties {"title"} and a changed descriptor named "Title", the result is true. A
   * null or empty map returns false without logging, and a null modifiable list logs an error and
   * returns false.
   */
  public boolean indexablePropertyChanged( Map pChangedProperties, 
      RepositoryItemPropertiesListenerConfig pRIPLC) {
    
    if ( null == pChangedProperties ) { 
      return false; 
    }
    if ( pChangedProperties.isEmpty() ) { 
      return false; 
    }

    IndexingOutputConfig ioc = getIndexingOutputConfig();
    if ( isLoggingDebug() ) { 
      ioc.logDebug( "Changed properties for " + pRIPLC.getRepositoryItemName() + " : " + 
          pChangedProperties.keySet() );
    }
    String[] indexableProperties = pRIPLC.getModifiableProperties();
    if ( null != indexableProperties ) {
      for ( String indexableProperty : indexableProperties ) {
        Set<GSAPropertyDescriptor> keys = pChangedProperties.keySet();
        for ( GSAPropertyDescriptor key : keys ) {
          if ( key.getName().equalsIgnoreCase( indexableProperty ) ) {
            if ( isLoggingDebug() ) {
              ioc.logDebug( "Hit on " + indexableProperty );
            }
            return true;
          }
        }
      }
    }
    else {
      if ( isLoggingError() ) { 
        ioc.logError( "No indexable properties defined for " + ioc.getName() ); 
      }
    }
    return false;
  }
  /**
   * Both logging checks defer to the output config, so this listener logs at the same levels as
   * that component.
   */
  private boolean isLoggingError() {
    return getIndexingOutputConfig().isLoggingError();
  }

  private boolean isLoggingDebug() {
    return getIndexingOutputConfig().isLoggingDebug();
  }
  
  /**
   * Queries the view named by the output config rather than the listener config, and binds the
   * same repository id to every RQL placeholder. The count is the number of pieces left by
   * splitting on '?', minus one. For example, "id = ?0 OR parent = ?1" splits into three pieces,
   * which gives two parameters, both set to pRepositoryId.
   */
  private RepositoryItem[] getItemtoIndex( String pRepositoryId, IndexingOutputConfig pIndexingOutputConfig,
      RepositoryItemPropertiesListenerConfig pRepositoryItemPropertiesListenerConfig ) throws RepositoryException {
    
    RepositoryView view = pIndexingOutputConfig.getRepository().getView( pIndexingOutputConfig.getRepositoryItemName() );
    RqlStatement statement = RqlStatement.parseRqlStatement( pRepositoryItemPropertiesListenerConfig.getRepositoryItemToIndexRQL() );
    int placeholderCount = pRepositoryItemPropertiesListenerConfig.getRepositoryItemToIndexRQL().split( "\\?" ).length - 1;
    Object[] params = new Object[ placeholderCount ];
    for ( int i = 0; i < placeholderCount; i++ ) {
      params[ i ] = pRepositoryId;
    }
    return statement.executeQuery( view, params );
  }

}
