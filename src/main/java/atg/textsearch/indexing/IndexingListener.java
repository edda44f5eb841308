/*
 * A callback for the end of an indexing run; IndexingAdmin registers itself on a session and
 * releases baseline locks here.
 */
package atg.textsearch.indexing;

public interface IndexingListener {

    /** Class version string */
    public static String CLASS_VERSION = 
        "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/IndexingListener.java#3 $$Change: 1174377 $";
    
    void indexingComplete( IndexingOutputConfig pIndexingOutputConfig );
    
}
