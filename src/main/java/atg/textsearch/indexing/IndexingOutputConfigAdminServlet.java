package atg.textsearch.indexing;

import atg.core.i18n.LayeredResourceBundle;
import atg.core.io.FileUtils;
import atg.core.util.ResourceUtils;
import atg.core.util.StringUtils;
import atg.nucleus.Nucleus;
import atg.nucleus.ServiceAdminServlet;
import atg.service.dynamo.LangLicense;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is the administration Servlet for an IndexingOutputConfig component. 
 */
public class IndexingOutputConfigAdminServlet extends ServiceAdminServlet
{
  // Class version string
  public static String CLASS_VERSION =
    "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/IndexingOutputConfigAdminServlet.java#3 $$Change: 1174377 $";

  /**
   *Servlet's serial version UID.
   */
  public static final long serialVersionUID = CLASS_VERSION.hashCode();

  // Resources:
  // ---------------------------------------------------------------------------

  /**
   *  Name of resource bundle
   */

  static final String MY_RESOURCE_NAME = "atg.textsearch.Resources";

  /**
   *  Resource Bundle.
   */
  static ResourceBundle sResourceBundle = LayeredResourceBundle.getBundle(MY_RESOURCE_NAME,
      LangLicense.getLicensedDefault());
  
  /**
   * Document test generation resources.
   */
  static final String HTML_HEADER_TEST_DOCUMENT_GENERATION = "html.header.testDocumentGeneration";
  static final String HTML_INPUT_ENTER_REPOSITORY_ID = "html.input.enterRepositoryId";
  static final String HTML_TEXT_GENERATE_XHTML_DOCUMENT = "html.text.generateXHTMLDocument";
  static final String HTML_INPUT_ID = "html.input.id";
  static final String HTML_BUTTON_GENERATE = "html.button.generate";
  
  static final String HTML_HEADER_VALIDATION_MESSAGES = "html.header.validationMessages";
  static final String HTML_COLUMN_TYPE = "html.column.type";
  static final String HTML_COLUMN_MESSAGE = "html.column.message";
  static final String HTML_HEADER_MANUALLY_REINDEX = "html.header.manuallyReindex";
  static final String HTML_HEADER_BULK_INDEX = "html.header.bulkIndex";
  static final String HTML_COLUMN_PARAMETER = "html.column.parameter";
  static final String HTML_COLUMN_DESCRIPTION = "html.column.description";
  static final String HTML_COLUMN_VALUE  = "html.column.value";
  static final String HTML_BUTTON_SUBMIT = "html.button.submit";
  static final String HTML_BUTTON_CANCEL = "html.button.cancel";
  static final String HTML_BUTTON_REFRESH = "html.button.refresh";


 static final String EXCEPTION_UNKNOWN_MANUAL_INDEX_REQUEST_PARAM_TYPE = "exceptionUnknownManualIndexRequestParamType";

 
  // Properties
  // ---------------------------------------------------------------------------

  /**
   * The component we are administering.
   */
  protected IndexingOutputConfig getIndexingOutputConfig() {
    return mIndexingOutputConfig;
  }
  protected void setIndexingOutputConfig(IndexingOutputConfig pIndexingOutputConfig) {
    mIndexingOutputConfig = pIndexingOutputConfig;
  }
  private IndexingOutputConfig mIndexingOutputConfig;
  
  private static String MANUAL_INDEX_REQUEST_NAME = "manualIndexRequestName";
  /**
   * Construct an IndexingOutputConfig admin servlet
   * @param pService service to be administered
   * @param pNucleus Nucleus of hosting Nucleus component
   */
  public IndexingOutputConfigAdminServlet(Object pService, Nucleus pNucleus) {
    // Save the service to administer
    super (pService, pNucleus);
    mIndexingOutputConfig = (IndexingOutputConfig)pService;
  }
  
  /**
   * Get a resource via the class loader and return it as a String.
   * @param pResourceName the name of the resource like atg/portlet/res.dat
   * @return the contents of the resource as a String
   * @throws IOException if there is a problem
   */
  protected String getResourceAsString (String pResourceName)
    throws IOException
  {
    InputStream istrm = getClass().getClassLoader().getResourceAsStream(pResourceName);
    if (istrm == null) {
      // Handle the case where the boilerplate can't be located, e.g. in unit testing.
      throw new IOException ("Unable to find boilerplate at " + pResourceName + " in classpath");        
    }

    try {
      return FileUtils.readInputString(istrm, "utf-8");
    }
    finally {
      // The stream is closed even when reading fails.
      istrm.close();
    }
  }
  
  /**
   * Get the associated javascript in its entirety.
   * @return the JavaScript
   * @throws IOException if we have a problem retrieving the JavaScript
   */
  protected String getJavaScript ()
    throws IOException
  {
    return getResourceAsString("atg/textsearch/indexing/indexing.js");
  }  

  /**
   * Handle our additional actions for our requests to print job logs and status.
   * @param pRequest the request
   * @param pResponse the response
   * @throws ServletException if something goes wrong
   * @throws IOException ditto
   */
  @Override
  public void service (HttpServletRequest pRequest, HttpServletResponse pResponse)
    throws ServletException, IOException
  {
    // The page's JavaScript requests new content from the server.  Let's handle that here.
    String strRenderJavaScript = pRequest.getParameter("renderJs");
    // Serves the refresh script referenced from insertStyle, so the page can load it from this
    // same servlet URL.
    if ("true".equals(strRenderJavaScript)) {
      // It's reponsive JavaScript which uses Ajax to asynchronously refresh status and total counts
      String strJavaScript = getJavaScript();
      pResponse.setContentType("application/javascript");
      pResponse.getWriter().write(strJavaScript);
      pResponse.getWriter().flush();
      return;
     }
    // Or perhaps they want a Ajax-based out messages refresh...
    String strRenderStatus = pRequest.getParameter("renderStatus");
    // Ajax refresh returns only the status fragment, skipping the full admin page rendered by
    // super.service.
    if ("true".equals(strRenderStatus)) {
      // render messages only
      printJobStatus (pRequest, pResponse, getResponseStream(pResponse), true);
      return;
     }
    super.service(pRequest, pResponse);
  }
  
  /**
   * Add some styling to our output.
   * @param pRequest the request
   * @param pResponse the response
   * @param pOut content goes here
   * @throws ServletException if something goes wrong
   * @throws IOException ditto
   */
  @Override
  protected void insertStyle (HttpServletRequest pRequest,
                              HttpServletResponse pResponse,
                              ServletOutputStream pOut)
    throws ServletException, IOException
  {
    super.insertStyle(pRequest, pResponse, pOut);
    String strBaseURL = formatServiceName(pRequest.getPathInfo(), pRequest);
    // Include the refresh JavaScript served by this servlet.
    pOut.println ("<script type=\"text/javascript\" src=\"" + pResponse.encodeURL(strBaseURL + "?renderJs=true") + "\"></script>");

    // Define JavaScript global function for refresh checkbox click
    StringBuilder strbufArgs = new StringBuilder();
    // Arguments for startCountDown in order: status URL, the ids of the status span, refresh span
    // and checkbox, the callback, and the refresh period in seconds; the ids must match those
    // written by printJobStatus.
    strbufArgs.append("\"");
    strbufArgs.append (pResponse.encodeURL(strBaseURL + "?renderStatus=true"));
    strbufArgs.append("\", ");
    strbufArgs.append("\"statusSpan\", ");
    strbufArgs.append("\"refreshSpan\", ");
    strbufArgs.append("\"refreshCheckbox\", ");
    strbufArgs.append("afterUpdate, ");
    strbufArgs.append("" + getIndexingOutputConfig().getAdminAutoRefreshSeconds());
    pOut.println ("<script language=\"JavaScript\">");
    pOut.println ("<!--");
    pOut.println ("var refreshClicked = false;");
    pOut.println ("var startedOnce = false;");
    pOut.println ("function onRefreshClick(e) {");
    pOut.println ("  refreshClicked = true;");
    pOut.println ("  if (eventTrigger(e).checked) {");
    // The first check starts the countdown with its arguments; later checks only restart the
    // timer.
    pOut.println ("    if (startedOnce) {");
    pOut.println ("      startRefreshTimer();");
    pOut.println ("    }");
    pOut.println ("    else {");
    pOut.println ("      localStartCountDown();");
    pOut.println ("    }");
    pOut.println ("  }");
    pOut.println ("  else {");
    pOut.println ("    stopRefreshTimer();");
    pOut.println ("  }");
    pOut.println ("}");
    pOut.println ("");
    pOut.println ("function afterUpdate() {");
    pOut.println ("    var elemActively = document.getElementById(\"activelyIndexing\")");
    // Once the hidden activelyIndexing field reads false the checkbox is unchecked so polling
    // stops after the session ends.
    pOut.println ("    if (elemActively && (\"false\" == elemActively.value)) {");
    pOut.println ("      document.getElementById(\"refreshCheckbox\").checked = false;");
    pOut.println ("    }");
    pOut.println ("    if (!refreshClicked) {");
    pOut.println ("      if (elemActively && (\"false\" == elemActively.value)) {");
    pOut.println ("        document.getElementById(\"refreshCheckbox\").checked = false;");
    pOut.println ("      }");
    pOut.println ("    }");
    pOut.println ("}");
    pOut.println ("var localOnLoad = function() {");
    pOut.println ("  var refreshChBox = document.getElementById(\"refreshCheckbox\"); ");
    pOut.println ("  if (refreshChBox) {");
    pOut.println ("    refreshChBox.onclick = onRefreshClick;");
    pOut.println ("  }");
    pOut.println ("  localStartCountDown(" + strbufArgs.toString() + ");");
    pOut.println ("}");
    pOut.println ("var localStartCountDown = function() {");
    pOut.println ("  startCountDown(" + strbufArgs.toString() + ");");
    pOut.println ("  startedOnce = true;");
    pOut.println ("};");
    pOut.println ("window.onload = localOnLoad;");
    pOut.println ("// -->");
    pOut.println ("</script>");
    
  }
  
  /**
   * Print the administation form as HTML.
   * @param pRequest the client request
   * @param pResponse the client response
   * @param pOut the stream for character content
   * @throws ServletException if something goes wrong
   * @throws IOException if an error occurs
   **/
  @Override
  protected void printAdmin (HttpServletRequest pRequest,
                             HttpServletResponse pResponse,
                             ServletOutputStream pOut)
    throws ServletException, IOException
  {
    super.printAdmin (pRequest, pResponse, pOut);

    // Only one action is taken per request: bulk index takes priority over a manual request, and
    // each starts by clearing earlier validation messages.
    if (null != pRequest.getParameter("bulkIndex")) {
      getIndexingOutputConfig().clearValidationMessages();
      getIndexingOutputConfig().getIndexingAdmin().baseline(getIndexingOutputConfig());
    } else if (null != pRequest.getParameter(MANUAL_INDEX_REQUEST_NAME)) {
      getIndexingOutputConfig().clearValidationMessages();
      // Parse Request for Reindex Data
      if (this.handleManualIndexRequest (pRequest, pResponse, pOut)) {
        getIndexingOutputConfig().getIndexingAdmin().manual(getIndexingOutputConfig());
      }
    } else {
      // A plain page load while no session is running clears old messages and indexing info; the
      // Refresh button keeps them so results of a finished run stay visible.
      if (null == pRequest.getParameter("refreshStatus") && 
          !getIndexingOutputConfig().getIndexingSession().isIndexing()) {
        // Clear validation status before clearing the indexing info.

        // If there is no active session and the refresh button was not
        // hit, then clear the status box
        getIndexingOutputConfig().clearValidationMessages();
        IndexingInfo info = getIndexingOutputConfig().getIndexingInfo();
        info.clear();
      }
    }

    // Tables listing job status information
    showErrors(pOut);
    printValidationMessages(pRequest, pResponse, pOut);
    printJobStatus (pRequest, pResponse, pOut, false);
    // Interface which lets users manually re'index subsets of repository items
    printManualIndexRequests(pRequest, pResponse, pOut);
  }

  /**
   * Print the bulk index request section.
   *
   * @param pRequest the client request
   * @param pResponse the client response
   * @param pOut the stream for character content
   * @exception IOException happens occasionally.
   */
  protected void printBulkIndexRequest
    (HttpServletRequest pRequest,
     HttpServletResponse pResponse,
     ServletOutputStream pOut)
    throws IOException
  {
    // Output title for bulk index
    String msg = null;
    String itemDescName = getIndexingOutputConfig().getRepositoryItemName();
    Object[] args = {itemDescName};
    msg = ResourceUtils.getMsgResource(HTML_HEADER_BULK_INDEX, MY_RESOURCE_NAME, sResourceBundle, args);
    pOut.println("<h1>" + msg + "</h1>");

    msg = ResourceUtils.getMsgResource(HTML_BUTTON_SUBMIT, MY_RESOURCE_NAME, sResourceBundle);
    pOut.println("<input id=\"submitBulkButton\" name=\"bulkIndex\" type=\"submit\" size=\"30\" value=\""+msg+"\"");
    pOut.println ("/> ");

  }

  /**
   * Print the validation messages, if there are any. After printing them they are clobbered
   * if there is no IndexingSession running
   * @param pRequest the client's request
   * @param pResponse the client's response
   * @param pOut the client's output stream
   * @throws IOException if something goes awry
   */
  protected void printValidationMessages (HttpServletRequest pRequest,
                                          HttpServletResponse pResponse,
                                          ServletOutputStream pOut)
    throws IOException
  {
    List<String[]> messages = getIndexingOutputConfig().getValidationMessages();
    if (messages.size() > 0) {
      // Output title for validation messages
      String msg = ResourceUtils.getMsgResource
        (HTML_HEADER_VALIDATION_MESSAGES, MY_RESOURCE_NAME, sResourceBundle);
      pOut.println("<h1>" + msg + "</h1>");
      pOut.println ("<table border>");
      // Table Headers
      msg = ResourceUtils.getMsgResource
        (HTML_COLUMN_TYPE, MY_RESOURCE_NAME, sResourceBundle);
      String msg2 = ResourceUtils.getMsgResource
      (HTML_COLUMN_MESSAGE, MY_RESOURCE_NAME, sResourceBundle);
      pOut.println ("  <tr><th>"+msg+"</th><th>"+msg2+"</th></tr>");
      int c = 0;
      for (String[] message : messages) {
        // Rows alternate even and odd classes starting with even for the first row.
        pOut.println ("  <tr class=\"" + (c % 2 == 0 ? "even" : "odd") + "\">");
        for (String s : message) 
          pOut.println ("    <td>" + s + "</td>");
        pOut.println ("  </tr>");
        c++;
      }

      pOut.println ("</table>");
      pOut.println("<br /><br />");
    } // messages not empty

    // finally - clear messages if not indexing
    if (!getIndexingOutputConfig().getIndexingSession().isIndexing())
      getIndexingOutputConfig().clearValidationMessages();
  }
 /**
   * Print the current reindex requests if any.
   * @param pRequest the client's request
   * @param pResponse the client's response
   * @param pOut the client's output stream
   * @throws IOException if something goes awry
   */
  protected void printManualIndexRequests (HttpServletRequest pRequest,
                                           HttpServletResponse pResponse,
                                           ServletOutputStream pOut)
    throws IOException
  {
    String msg = null;
    ManualIndexRequest[] manualIndexRequests = getIndexingOutputConfig().getManualIndexRequests();
    if (manualIndexRequests == null || manualIndexRequests.length == 0) return;

    for (int i=0; i<manualIndexRequests.length; i++) {
      ManualIndexRequest manualIndexRequest = manualIndexRequests[i];
      String itemDescName = getIndexingOutputConfig().getRepositoryItemName();
      // The section header is printed once, before the first request's form.
      if (i == 0) {
      Object[] args = {itemDescName};
      msg = ResourceUtils.getMsgResource(HTML_HEADER_MANUALLY_REINDEX, MY_RESOURCE_NAME, sResourceBundle, args);
        pOut.println("<h1>" + msg + "</h1>");
      }
      
      // Output title for name describing manual index request
      String name = manualIndexRequest.getName();
      String description = manualIndexRequest.getDescription();
      pOut.println ("<h2>" + description + "</h2>");
      pOut.println ("<form method=\"POST\" action=\"" + formatServiceName(pRequest.getPathInfo(), pRequest) + "\">");
      List<String> paramNames = manualIndexRequest.getParameterNames();
      if (paramNames != null && paramNames.size() > 0) {
        // The hidden field is written only when the request has parameters, so a parameterless
        // request posts no request name and handleManualIndexRequest does nothing for it.
        pOut.println ("<input type=\"hidden\" name=\"" + MANUAL_INDEX_REQUEST_NAME + "\" value=\"" + name + "\"/>");
        Map<String, String> paramDescriptionMap = manualIndexRequest.getParameterDescriptions();
        pOut.println ("<table border>");
        // Table Headers
        msg = ResourceUtils.getMsgResource(HTML_COLUMN_PARAMETER, MY_RESOURCE_NAME, sResourceBundle);
        String msg1 = ResourceUtils.getMsgResource(HTML_COLUMN_DESCRIPTION, MY_RESOURCE_NAME, sResourceBundle);
        String msg2 = ResourceUtils.getMsgResource(HTML_COLUMN_VALUE, MY_RESOURCE_NAME, sResourceBundle);
        pOut.println ("  <tr><th>"+msg+"</th><th>"+msg1+"</th><th>"+msg2+"</th></tr>");
        
        // Rest of table gets filled with rows of manual index request parameter names and
        // descriptions.
        
        // Rows of paramters
        for (String paramName : paramNames) {
          // A missing description map shows an empty cell; a map lacking the name prints the text
          // null.
          String paramDescription = paramDescriptionMap != null ? paramDescriptionMap.get(paramName) : "";
          pOut.println ("  <tr><td>"+paramName+"</td><td>" + paramDescription + "</td><td><input type=\"text\" size=\"50\" name=\"" + paramName + "\"/></td></tr>");
        }
        pOut.println ("</table>");
      }
      msg = ResourceUtils.getMsgResource(HTML_BUTTON_SUBMIT, MY_RESOURCE_NAME, sResourceBundle);
      pOut.println ("<input type=\"submit\" size=\"30\" value=\""+msg+"\"/> ");
      pOut.println ("</form>");
    }
  }

  /**
   * @param pRequest the client's request
   * @param pResponse the client's response
   * @param pOut the client's output stream
   * @return true if manual index request parameters are valid otherwise false.
   * @throws IOException if something goes awry
   */
  protected boolean handleManualIndexRequest (HttpServletRequest pRequest,
                                              HttpServletResponse pResponse,
                                              ServletOutputStream pOut)
    throws IOException
  {
    boolean bIndexRequestOk = false;
    try {
      String manualIndexRequestName = pRequest.getParameter(MANUAL_INDEX_REQUEST_NAME);
      // A blank request name means no request was chosen, so nothing runs and false is returned.
      if (!StringUtils.isBlank(manualIndexRequestName)) {
        ManualIndexRequest[] manualIndexRequests = getIndexingOutputConfig().getManualIndexRequests();
        // This assumes getManualIndexRequests() is non-null whenever a request name is posted,
        // which holds when the name came from the form built by printManualIndexRequests.
        for (int i=0; i<manualIndexRequests.length; i++) {
          ManualIndexRequest manualIndexRequest = manualIndexRequests[i];
          String name = manualIndexRequest.getName();
          if (manualIndexRequestName.equals(name)) {
            List<String> paramNames = manualIndexRequest.getParameterNames();
            
            Map <String, String>  parameterNameValueTypeMap = new HashMap<String, String>();
                                  
            for (String paramName : paramNames) {
              String paramValue = pRequest.getParameter(paramName);
              manualIndexRequest.addToParameterNameValueMap(paramName, paramValue);
              // The type map is keyed by name concatenated with value, so the validator can look
              // it up from the name/value map; the type is taken positionally, so
              // getParameterTypes() must line up index for index with getParameterNames().
              parameterNameValueTypeMap.put(paramName + paramValue, manualIndexRequest.getParameterTypes().get(paramNames.indexOf(paramName)));
            }
            validateManualIndexRequestInputs(manualIndexRequest.getParameterNameValueMap(), parameterNameValueTypeMap);
          } else {
            // Requests other than the submitted one have their stored values cleared, so only one
            // request carries parameters into the indexing run.
            manualIndexRequest.setParameterNameValueMap(null);
          }
        }
        // The array returned by getIndexingOutputConfig().getManualIndexRequests() was used
        // to set the values of the parameterNameValueMaps, so store it back.
        getIndexingOutputConfig().setManualIndexRequests(manualIndexRequests);
        // Reached only when no conversion threw; any failure leaves this false, records an error
        // and stops the manual run in printAdmin.
        bIndexRequestOk = true;
      }
    } catch (Exception e) {
      // Errors are collected and rendered later by showErrors on the same page rather than thrown
      // out of the request.
      addError(e, "Error ");
    }
    return bIndexRequestOk;
  }


  /**
   * Prints the current job log
   * Prints Job Status page built around a checkbox labelled Auto Refresh and a corresponding
   *   a non-visible text field indicating active indexing. During an active session the user
   *   may uncheck the Auto Refresh box to indicate that no further updates are desired.
   *
   * @param pRequest the client's request
   * @param pResponse the client's response
   * @param pOut the client's output stream
   * @param pOnlyStatus - if just the status messages are requested (ie. by Ajax-request)
   * @throws IOException if something goes awry
   */
  protected void printJobStatus (HttpServletRequest pRequest,
                                 HttpServletResponse pResponse,
                                 ServletOutputStream pOut,
                                 boolean pOnlyStatus)
    throws IOException
  {
    // We need a link to ourselves, so we can come right back
    String strBaseURL = formatServiceName(pRequest.getPathInfo(), pRequest);

    // Output title for statistics
    if (!pOnlyStatus) {
      pOut.println("<h1>Indexing Job Status</h1>");
    }
    
    pOut.println ("<form action=\"" + strBaseURL + "\" method=\"POST\">");
    
    IndexingInfo indexingInfo = getIndexingOutputConfig().getIndexingInfo();
    // A copy is reversed so the most recent message is listed first without changing the stored
    // list.
    List<String> messages = new ArrayList<String>(indexingInfo.getMessages());
    // most recent first
    Collections.reverse(messages);
    
    // The status messages span is used for Ajax-initiated refreshes with 
    //    minimal page overhead.
    pOut.println ("<span id=\"statusSpan\">");
    pOut.println("<textarea id=\"statusMessages\" rows=\"10\" cols=\"100\">");
    if ((null != messages) && (messages.size() > 0)) {
      for (int i = 0; i < messages.size(); i++) {
        String strMsg = messages.get(i);        
        pOut.println(strMsg);
      }
    } 
    else {
      pOut.println("(no defined job to display)");
    }
    pOut.println("</textarea>");
    pOut.println ("</span>");
    
    // Correlates to JavaScript Global variable to induce Refresh iterations.
    pOut.println("<input type=\"hidden\" id=\"activelyIndexing\" name=\"activelyIndexing\" " + 
                 "value=\"" +
                 getIndexingOutputConfig().getIndexingSession().isIndexing() +
                 "\" />");

    // Only the status is wanted for Ajax refreshes, so skip the following fields
    if (!pOnlyStatus) {
      // Auto Refresh stays checked across a full page post only if the checkbox was submitted with
      // the form.
      boolean bChecked = !StringUtils.isEmpty(pRequest.getParameter("autoRefresh"));

      pOut.println("<br/><input type=\"checkbox\" id=\"refreshCheckbox\" name=\"autoRefresh\" value=\"Auto Refresh\"" +
                   (!bChecked ? "" : " checked=\"checked\"") +
                   "/> Auto Refresh<p></p>");

      // Span to correlate Active Indexing Session with Auto Refresh check-box state. 
      pOut.println("<span id=\"refreshSpan\">");
      pOut.println("</span><p></p>");
      
      // We want a REFRESH button, too
      String msg = ResourceUtils.getMsgResource(HTML_BUTTON_REFRESH, MY_RESOURCE_NAME, sResourceBundle);
      pOut.println("<input name=\"refreshStatus\" type=\"submit\" size=\"30\" value=\""+msg+"\"/> "); 
      // Printed inside this form so the bulk index button posts the bulkIndex parameter that
      // printAdmin checks.
      printBulkIndexRequest(pRequest, pResponse, pOut);
    }
  
    pOut.println ("</form>");
  }
  
  /**
   * Validate parameters for a manual index request.
   * @param parameterNameValueMap Map of manual index request parameterNames to values.
   * @param parameterNameValueTypeMap Map of parameter name plus value to the parameter type.
   * @throws IndexingException if a value can't be converted to its type
   */
  
  public void validateManualIndexRequestInputs (Map<String, String> parameterNameValueMap, Map<String, String> parameterNameValueTypeMap)
    throws IndexingException
  {
    Iterator<String> paramKeys = parameterNameValueMap.keySet().iterator();
    if (null != paramKeys) {
      while (paramKeys.hasNext()) {
        String paramKey = paramKeys.next();
        String paramValue = parameterNameValueMap.get(paramKey);
        // The lookup key must be built exactly as in handleManualIndexRequest, name followed by
        // value; a pair with no type entry is skipped, not rejected.
        String paramType = parameterNameValueTypeMap.get(paramKey + paramValue);
        if (null != paramValue && null != paramType) {
          // A value may hold several comma separated entries, each checked against the same type;
          // for example "5,7" as LONG converts 5 and 7 separately. split never returns an empty
          // array for a non-empty string, and an empty value yields one empty token, which fails
          // for every numeric type.
          String[] idArray = paramValue.split(",");
          if (idArray.length > 0) {
            for (int j = 0; j < idArray.length; j++) {
              String token = idArray[j];
              // The converted value is discarded; only the exception matters, so an unparsable
              // token makes the whole request invalid.
              convertParameterToQueryArg(token, paramType);
            }
          } else {
            convertParameterToQueryArg(paramValue, paramType);
          }
        }
      }
    }
  }

 /**
   * Given String argument (pArg) and String representing its type (pParamType) 
   * return a Java Object that preserves the data type properties of the original String.
   * @param pArg String argument entered by the user.
   * @param pParamType String representing type of pArg.
   * @return the converted value
   * @throws IndexingException if the type is unknown
   */
   private Object convertParameterToQueryArg (String pArg, String pParamType)
    throws IndexingException
  {
    Object value = null;

    // valueOf(...) will throw IAE if paramType is not a ParameterType
    ManualIndexRequestImpl.ParameterType paramType = null;
    try {
      // Type names are matched against the enum constants in upper case, so "long" and "Long" both
      // select LONG.
      paramType = ManualIndexRequestImpl.ParameterType.valueOf(pParamType.toUpperCase()); // UPPERCASE!
    }
    catch(IllegalArgumentException e) {
      // Define set of parameter types implied by enum for message
      Object[] args = { pParamType, ManualIndexRequestImpl.ParameterType.values() };
      // The message lists every enum constant so the configured type can be corrected.
      String msg = ResourceUtils.getMsgResource(EXCEPTION_UNKNOWN_MANUAL_INDEX_REQUEST_PARAM_TYPE, MY_RESOURCE_NAME, getResourceBundle(), args);
      throw new IndexingException(msg);      
    }

    if (ManualIndexRequestImpl.ParameterType.STRING.equals(paramType)) {
      value = pArg;
    }      
    else if (ManualIndexRequestImpl.ParameterType.TIMESTAMP.equals(paramType)) {
      // Timestamp.valueOf needs the JDBC escape form yyyy-[m]m-[d]d hh:mm:ss[.f...] and throws
      // IllegalArgumentException otherwise; like the NumberFormatException from the numeric
      // branches, this is not an IndexingException and reaches the catch in
      // handleManualIndexRequest.
      value = Timestamp.valueOf(pArg);
    }
    else if (ManualIndexRequestImpl.ParameterType.LONG.equals(paramType)) {
      value = Long.valueOf(pArg);
    }
    else if (ManualIndexRequestImpl.ParameterType.INTEGER.equals(paramType)) {
      value = Integer.valueOf(pArg);
    }
    else if (ManualIndexRequestImpl.ParameterType.DOUBLE.equals(paramType)) {
      value = Double.valueOf(pArg);
    }
    else if (ManualIndexRequestImpl.ParameterType.FLOAT.equals(paramType)) {
      value = Float.valueOf(pArg);
    }
    else {
        throw new IndexingException("Unhandled parameter type " + pParamType);
    }
    return value;
  }
  
  /**
   * Get a human readable number of hours, minutes, and seconds given a number of milliseconds.
   * @param pMillis the duration in milliseconds
   * @return the duration in a friendly human readable form of hours:min:sec
   */
  protected String getDurationString (long pMillis)
  {
    // Sub-second remainders are dropped; for example 3723500 ms gives 3723 s, shown as 1:02:03.
    // Hours are not wrapped at 24.
    long secs = pMillis / 1000;
    long lHours = secs / 3600;
    long lMinutes = secs % 3600 / 60;
    long lSeconds = secs % 60;
    return String.format("%d:%02d:%02d", lHours, lMinutes, lSeconds);
  }

  // We will catalog errors because we want to report several at once. The errors could be the result of a
  // user's selections. However, they could also be the result of a coding error.

  /**
   * Adds an error.
   * @param pError the exception that was caught
   * @param pMessage a message to describe the error
   */
  private void addError (Exception pError, String pMessage) {
    mErrors.add(new AdminError(pMessage, pError));
  }
  
  /**
   * Add an error
   * @param pMessage a message to describe the error
   */
  private void addError (String pMessage) {
    addError(null, pMessage);
  }

  /**
   * Write out any errors.
   * @param pOut the stream to which error messages will be written
   * @throws IOException if there is a problem writting the error messages
   */
  private void showErrors (ServletOutputStream pOut) throws IOException {
    if (!mErrors.isEmpty()) {
      pOut.println("<h2>Errors</h2>");
      pOut.println("<table>");
      for (AdminError e : mErrors) {
        // Error text and its causes are escaped because they may include values typed into the
        // form.
        pOut.println("<tr><td><b>" + escapeHtml(e.toString()) + "</b></td></tr>");
        Throwable cause = e.getCause();
        while (cause != null) {
          pOut.println("<tr><td>&nbsp;&nbsp;&nbsp;&nbsp;" + escapeHtml(cause.toString()) + "</td></tr>");
          cause = cause.getCause();
        }
        if (getIndexingOutputConfig().isLoggingError()) {
          // this will log each item separately if it hasn't already
          getIndexingOutputConfig().logError(e);
        }
      }
      pOut.println("</table>");
      // Errors are cleared once shown so each is reported on one response only; the list is per
      // servlet instance, not per request.
      mErrors.clear();
    }
  }

  /**
   * Escape text for inclusion in HTML; error messages may contain user input.
   * @param pText the text to escape
   * @return the escaped text
   */
  private static String escapeHtml (String pText) {
    if (pText == null) {
      return null;
    }
    // The ampersand must be replaced first, or the entities added by the later replacements would
    // be escaped again.
    return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
        
  // each is given a message and may contain a tree of causes, hence the name
  static class AdminError extends Exception {
    public static final long serialVersionUID =
        CLASS_VERSION.hashCode();
    protected AdminError (String pMessage) { super(pMessage); }
    protected AdminError (Throwable pCause) { super(pCause); }
    protected AdminError (String pMessage, Throwable pCause) { super(pMessage, pCause); }
    protected AdminError () { super(); }
  }


  // Collects each to administration errors during execution
  private List<AdminError> mErrors = new CopyOnWriteArrayList<AdminError>();
  
}
