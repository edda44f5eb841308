/*
 * Lists the kinds of indexing operation, each with a numeric code and a display label. NOT_DEFINED
 * takes code -1, while BASELINE, MANUAL and INCREMENTAL use 0, 1 and 2.
 */
package atg.textsearch.indexing;

/**
* IndexingEvent
*/
public enum IndexingEvent {

    NOT_DEFINED(-1, "Not defined"),
    BASELINE(0, "Baseline"),
    MANUAL(1, "Manual"),
    INCREMENTAL(2, "Incremental");

    /**
     * Code
     */
    private int mCode;

    /**
     * Label
     */
    private String mLabel;

    /**
     * @return the mCode
     */
    public int getCode() {
        return mCode;
    }

    /**
     * @param pCode
     */
    public void setCode(int pCode) {
        this.mCode = pCode;
    }

    /**
     * @return the mLabel
     */
    public String getLabel() {
        return mLabel;
    }

    /**
     * @param pLabel
     */
    public void setLabel(String pLabel) {
        this.mLabel = pLabel;
    }

    /**
     * Each constant's code and label are set here once, when the enum class is loaded.
     */
    IndexingEvent(int pCode, String pLabel) {
        mCode = pCode;
        mLabel = pLabel;
    }
}
