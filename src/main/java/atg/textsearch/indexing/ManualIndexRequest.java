package atg.textsearch.indexing;

import java.util.List;
import java.util.Map;

/**
 * Provides information for an indexing request which allows all or a subset of 
 * repository items to be indexed.
 */
public interface ManualIndexRequest
{
   // Class version string
  public static final String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/ManualIndexRequest.java#3 $$Change: 1174377 $";
  
  /**
   * Return the programatic name of this index request.
   * @return IndexRequest name
   */
  String getName();
  
  /**
   * Return the descriptive or user friendly name of the index request.
   * @return IndexRequest description
   */
  String getDescription();
  
  /**
   * Return the query parameters for this indexing request.
   * @return List of names corresponding to the parameters used
   * in query for manual index request
   */
  List<String> getParameterNames();
  
  /**
   * Return a list of the types (represented in String form) of the parameters.
   * @return List of parameter types represented as Strings 
   */
  List<String> getParameterTypes();
  
  /**
   * Add given parameter name and its corresponding value to the Map accessed by getParameterNameValueMap().
   * @param pParamName Name of a parameter required for the index request.
   * @param pParamValue Values of a parameter required for this index request.
   */
  void addToParameterNameValueMap(String pParamName, String pParamValue);
  
  /**
   * Mapping of Parameters names to their values for a manual index request.
   * @return Map of parameter names to values.
   */
  Map<String, String> getParameterNameValueMap();
  
  /**
   * Set the mapping of parameter names to their values; null clears it.
   */
  void setParameterNameValueMap(Map<String, String> parameterNameValueMap);
  /**
   * Getter for description of required query parameter.
   * @return Description of specified request parameter.
   */
  String getParameterDescription (String pParamName);
  
  /**
   * Return a localized map of each manaual index request parameter with its description.
   * @return Map of parameter names to descriptions
   */
  Map<String, String> getParameterDescriptions();
  
  /**
   * Get the SQL to execute for this manual indexing request.
   * @return the SQL as a string
   */
  String getSql();
}
