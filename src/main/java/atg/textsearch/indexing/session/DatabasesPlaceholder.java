/*
 * Holds one indexing session for each of four supported databases as plain bean properties, so
 * configuration can set each one by name and callers can read back the session for the database in
 * use; no field is ever filled in by this class.
 */
package atg.textsearch.indexing.session;

import atg.nucleus.GenericService;

/**
 * Holds the indexing session configured for each supported database.
 */
public class DatabasesPlaceholder extends GenericService {
	/** Class version string. */
	public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/session/DatabasesPlaceholder.java#3 $$Change: 1174377 $";	// NOT TRANSLATABLE
	
	// ------------------
	// oracle property
	private IndexingSession mOracle;
	/**
	 * Returns null until the matching setter has been called.
	 */
	public IndexingSession getOracle() {
		return mOracle;
	}
	public void setOracle(IndexingSession pOracle) {
		mOracle = pOracle;
	}
	
	// ------------------
	// db2 property
	private IndexingSession mDb2;
	public IndexingSession getDb2() {
		return mDb2;
	}
	public void setDb2(IndexingSession pDb2) {
		mDb2 = pDb2;
	}
	
	// ------------------
	// mssql property
	private IndexingSession mMsSQL;
	public IndexingSession getMsSQL() {
		return mMsSQL;
	}
	public void setMsSQL(IndexingSession pMsSQL) {
		mMsSQL = pMsSQL;
	}
	
	// ------------------
	// mysql property
	private IndexingSession mMySQL;
	public IndexingSession getMySQL() {
		return mMySQL;
	}
	/**
	 * Stores the given session as is, without checks, so passing null clears it.
	 */
	public void setMySQL(IndexingSession pMySQL) {
		mMySQL = pMySQL;
	}
}
