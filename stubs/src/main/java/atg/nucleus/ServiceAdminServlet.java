/*
 * Writes one HTML page titled by the component's absolute name.
 */
package atg.nucleus;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the container's admin page of a component: one HTML page with insertStyle in its
 * head and printAdmin in its body, both open to subclasses.
 */
public class ServiceAdminServlet extends HttpServlet {

  private final Object mService;

  public ServiceAdminServlet(Object pService, Nucleus pNucleus) {
    mService = pService;
  }

  @Override
  public void service(HttpServletRequest pRequest, HttpServletResponse pResponse)
      throws ServletException, IOException {
    ServletOutputStream out = getResponseStream(pResponse);
    out.println("<html><head>");
    insertStyle(pRequest, pResponse, out);
    out.println("</head><body>");
    printAdmin(pRequest, pResponse, out);
    out.println("</body></html>");
  }

  protected void insertStyle(HttpServletRequest pRequest, HttpServletResponse pResponse,
      ServletOutputStream pOut) throws ServletException, IOException {
    pOut.println("<title>" + serviceName() + "</title>");
  }

  protected void printAdmin(HttpServletRequest pRequest, HttpServletResponse pResponse,
      ServletOutputStream pOut) throws ServletException, IOException {
    // Prints only a heading, where the container's admin page also lists the component's
    // properties.
    pOut.println("<h1>Service " + serviceName() + "</h1>");
  }

  /** This page's own URL path. */
  protected String formatServiceName(String pPathInfo, HttpServletRequest pRequest) {
    return pRequest.getContextPath() + pRequest.getServletPath() + (pPathInfo == null ? "" : pPathInfo);
  }

  protected ServletOutputStream getResponseStream(HttpServletResponse pResponse) throws IOException {
    pResponse.setContentType("text/html");
    return pResponse.getOutputStream();
  }

  /** The page has no bundle of its own. */
  protected ResourceBundle getResourceBundle() {
    return null;
  }

  private String serviceName() {
    return mService instanceof GenericService ? ((GenericService) mService).getAbsoluteName() : String.valueOf(mService);
  }
}
