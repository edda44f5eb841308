package atg.textsearch.indexing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects the outcome of an indexing run: a state plus messages that may be added from several
 * threads.
 */
public class IndexingInfo {

    /** Class version string */
    public static String CLASS_VERSION = 
        "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/IndexingInfo.java#3 $$Change: 1174377 $";

    public IndexingInfo() {
        // A new instance starts in the SUCCESS state with no messages.
        clear();
    }

    /**
     * Contains results of the indexing process state.
     */
    public enum State {
        /**
         * Must be set explicitly. No code here switches the state to FAIL.
         */
        FAIL,
        SUCCESS
    }

    /** State of the indexing process. */
    private State mState;

    /** State getter and setter */

    public State getState() {
        return mState;
    }

    public void setState(State pState) {
        this.mState = pState;
    }

    /** Indexing process messages. */
    private CopyOnWriteArrayList<String> mMessages
            = new CopyOnWriteArrayList<String>();

    /** Messages getter. */
    public List<String> getMessages() {
        // Returns the live list, not a copy. It is copy-on-write, so readers can iterate while
        // other threads add messages.
        return mMessages;
    }
    
    //------------------------------------
    // Public methods.
    //------------------------------------
    
    /**
     * Clears the indexing information and sets the default state
     * to the SUCCESS.
     */
    public void clear() {
        // After clearing, the state is SUCCESS again until a failure is recorded.
        mState = State.SUCCESS;
        mMessages.clear();
    }

    /**
     * Add a message to the indexing process messages.
     * @param pMessage the message to add.
     */
    public void addMessage(String pMessage) {
        // Duplicates and null are accepted and kept in insertion order.
        mMessages.add(pMessage);
    }
    
} // end of IndexingInfo
