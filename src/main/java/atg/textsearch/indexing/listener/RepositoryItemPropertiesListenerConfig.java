/*
 * Holds the settings for one listener: an item name used in log output, the RQL that finds the
 * item to index from a changed item's id, the property names whose change counts, and three flags
 * that choose which event types are acted on. It is a plain bean with no validation; each field
 * starts as null or false.
 */
package atg.textsearch.indexing.listener;

public class RepositoryItemPropertiesListenerConfig {
  
  /**
   * $Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/listener/RepositoryItemPropertiesListenerConfig.java#3 $$Change: 1174377 $
   */
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/listener/RepositoryItemPropertiesListenerConfig.java#3 $$Change: 1174377 $";
  
  private String mRepositoryItemName;
  public String getRepositoryItemName() {
    return mRepositoryItemName;
  }
  public void setRepositoryItemName( String pRepositoryItemName) {
    mRepositoryItemName = pRepositoryItemName;
  }
  
  /**
   * Each placeholder in this query receives the changed item's repository id.
   */
  private String mRepositoryItemToIndexRQL;
  public String getRepositoryItemToIndexRQL() {
    return mRepositoryItemToIndexRQL;
  }
  public void setRepositoryItemToIndexRQL( String pRepositoryItemToIndexRQL ) {
    mRepositoryItemToIndexRQL = pRepositoryItemToIndexRQL;
  }
  
  /**
   * Compared case-insensitively with the names of changed property descriptors; a null array makes
   * every update count as no change.
   */
  private String[] mModifiableProperties;
  public String[] getModifiableProperties() {
    return mModifiableProperties;
  }
  public void setModifiableProperties( String[] pModifiableProperties ) {
    mModifiableProperties = pModifiableProperties;
  }

  /**
   * The three flags default to false, so insert, update and delete events are all ignored until
   * they are enabled.
   */
  private boolean mCanInsertOnChange = false;
  public boolean isInsertOnChange() {
    return mCanInsertOnChange;
  }
  public void setInsertOnChange( boolean pCanInsertOnChange ) {
    mCanInsertOnChange = pCanInsertOnChange;
  }

  private boolean mCanUpdateOnChange = false;
  public boolean isUpdateOnChange() {
    return mCanUpdateOnChange;
  }
  public void setUpdateOnChange( boolean pCanUpdateOnChange ) {
    mCanUpdateOnChange = pCanUpdateOnChange;
  }

  private boolean mCanDeleteOnChange = false;
  public boolean isDeleteOnChange() {
    return mCanDeleteOnChange;
  }
  public void setDeleteOnChange( boolean pCanDeleteOnChange ) {
    mCanDeleteOnChange = pCanDeleteOnChange;
  }
  
  /**
   * Lists the name, the RQL and the three flags, but leaves out the modifiable properties.
   */
  @Override
  public String toString() {
    StringBuffer returnString = new StringBuffer();
    returnString.append( "RepositoryItemName : " ).append( getRepositoryItemName() ).append( " " );
    returnString.append( "RQL : " ).append( getRepositoryItemToIndexRQL() ).append( " " );
    returnString.append( "CanUpdateOnChange : " ).append( isUpdateOnChange() ).append( " " );
    returnString.append( "CanDeleteOnChange : " ).append( isDeleteOnChange() ).append( " " );
    returnString.append( "CanInsertOnChange : " ).append( isInsertOnChange() ).append( " " );
    return returnString.toString();
  }

}
