/*
 * Serves a JAX-RPC web service port from a servlet. init resolves the web service and port
 * component from the application's metadata, publishes the WSDL to a file location when
 * configured, and builds the runtime WSDL model and data layer factory that each request uses.
 * GET, POST and PUT all go to handleRequest, which forwards to the WSDL file when a wsdl parameter
 * is present and otherwise runs the SOAP path. handleSOAPRequest fills a Message with the request
 * stream and shared models, then passes it through a chain of sinks: request handlers, the
 * SOAP-to-Java formatter, the service invoker, the Java-to-SOAP formatter, response handlers and
 * finally the HTTP transport. Stages hand results on through Message keys, and an
 * operationException entry makes the formatter and invoker stages be skipped. init must run before
 * any request, since request handling reads the fields it sets.
 */
package com.obnefen.jaxrpc.server;

import com.obnefen.eas.api.metamodel.EjbMOPStatelessSessionComponent;
import com.obnefen.eas.api.metamodel.EjbWebserviceWebApplication;
import com.obnefen.eas.api.metamodel.JAXRPCHandler;
import com.obnefen.eas.api.metamodel.JavaWSDLMapping;
import com.obnefen.eas.api.metamodel.NameTypePredicate;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.PortComponent;
import com.obnefen.eas.api.metamodel.QNameWrapper;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebConApplication;
import com.obnefen.eas.api.metamodel.WebService;
import com.obnefen.eas.api.metamodel.WebServiceEjbReference;
import com.obnefen.eas.api.metamodel.WebserviceEndpoint;
import com.obnefen.eas.naming.protocol.java.javaURLContextFactory;
import com.obnefen.jaxrpc.engine.Message;
import com.obnefen.jaxrpc.engine.Sink;
import com.obnefen.jaxrpc.formatters.Java2SOAPResponseFormatter;
import com.obnefen.jaxrpc.formatters.SOAP2JavaRequestFormatter;
import com.obnefen.jaxrpc.handler.ServerSideHandlerSink;
import com.obnefen.jaxrpc.handler.ObnefenMessageContext;
import com.obnefen.jaxrpc.metamodel.builder.RunTimeModelBuilder;
import com.obnefen.jaxrpc.metamodel.datalayer.CombinedDataLayerFactory;
import com.obnefen.jaxrpc.metamodel.datalayer.DataLayerFactory;
import com.obnefen.jaxrpc.metamodel.datalayer.JAXRPCDataLayerFactory;
import com.obnefen.jaxrpc.metamodel.datalayer.WSDLDataLayerFactory;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.transports.HTTPSOAPResponseTransport;
import com.obnefen.jaxrpc.wsdl.tojava.emitter.RuntimeModelEmitter;
import com.obnefen.jaxrpc.wsdl.tojava.mappers.TypesMapper;
import com.obnefen.util.dir.DirHandle;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Map;

import javax.naming.Context;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.server.ServletEndpointContext;

import org.apache.log4j.Category;

public class DefaultJAXRPCServletDelegate implements JAXRPCServletDelegate
{
   static final Category log = Category.getInstance(DefaultJAXRPCServletDelegate.class.getName());
   protected WebApplication webAppMetaModel;
   protected WebService webService;
   protected PortComponent portComponent;
   protected WSDLDefinition wsdlMetaModel;
   protected ServletContext servletContext;
   protected DataLayerFactory dataLayerFactory;
   /**
    * Names the session bean whose java:comp context is used when the application is an EJB web
    * service application.
    */
   private String sessionBeanName;

   public DefaultJAXRPCServletDelegate()
   {
   }

   public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
   {
      handleRequest(req, resp);

   }

   public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
   {
      handleRequest(req, resp);
   }


   public void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
   {
      handleRequest(req, resp);
   }

   @SuppressWarnings("unchecked")
   protected void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
   {
      // Any parameter named wsdl in any letter case, such as ?WSDL or ?wsdl=1, turns the request
      // into a WSDL download; the scan stops at the first match.
      Enumeration<String> parameterNames = req.getParameterNames(); 
      while (parameterNames.hasMoreElements()) {
         String paramName = parameterNames.nextElement();
         if ("wsdl".equalsIgnoreCase(paramName)) {
            showWSDL(req, resp);
            return;
         }
      }

      
      this.handleSOAPRequest(req, resp);
   }

   protected void handleSOAPRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
   {
         // Created outside the try so the finally block can close it on every path.
         Message message = new Message();
      try
      {
         // SOAPAction is often sent in quotes; normalizeString strips one quote from each end and
         // turns a missing header into an empty string.
         String soapAction = normalizeString(req.getHeader("SOAPAction"));
         InputStream is = req.getInputStream();
         message.put("requestInputStream", is);
         message.put("webAppMetaModel", this.webAppMetaModel);
         message.put("wsdlMetaModel", this.wsdlMetaModel);
         message.put("dataLayerFactory", this.dataLayerFactory);
         message.put("portComponent", this.portComponent);
         message.put("soapAction", soapAction);
         String contentType = req.getContentType();

         // A request with no content type, such as a plain browser GET, gets a small HTML page
         // linking to the WSDL, and the whole sink chain is skipped.
         if (contentType == null)
         {
            PrintWriter writer = resp.getWriter();
            resp.setContentType("text/html");
            writer.println("<html><body>");
            writer.println("A web service is deployed here...");
            // The request URL is escaped so it can sit inside the single-quoted href attribute.
            writer.println("<a href='" + escapeHtml(String.valueOf(req.getRequestURL())) + "?wsdl" + "'>WSDL for this Web service</a>");
            writer.println("</body></html>");
         }
         else
         {
            message.put("Content-Type", contentType);

            Sink serverSideHandlerSink = null;
            ClassLoader orgClassLoader = null;

            Context oldJavaComp = null;
            try
            {
               // Make sure we're using the right classloader and javacomp context when handleing the request
               if (this.webAppMetaModel instanceof EjbWebserviceWebApplication)
               {
                  EjbWebserviceWebApplication ejbWSWebApp = (EjbWebserviceWebApplication) this.webAppMetaModel;
                  // The original loader and java:comp context are saved so the finally block below
                  // can put them back after the request.
                  orgClassLoader = Thread.currentThread().getContextClassLoader();

                  Thread.currentThread().setContextClassLoader(ejbWSWebApp.getEJBContainerClassLoader());

                  javax.naming.Context ctx = ejbWSWebApp.getJavaCompContext(this.sessionBeanName);

                  // If the bean has no context, the request goes on with the current java:comp
                  // context and only a warning is logged.
                  if (ctx != null)
                  {
                     oldJavaComp = javaURLContextFactory.getJavaCompContext();
                     javaURLContextFactory.setJavaCompContext(ctx);
                  }
                  else
                  {
                     log.warn("Could not set the context to the context of the session bean: " + sessionBeanName);
                  }
               }

               // To the handled or not to the handled...
               JAXRPCHandler[] jaxrpcHandlers = this.portComponent.getJAXRPCHandlers();
               MessageContext jaxrpcMessageContext;
               // Handlers run only when the port declares at least one; with a null or empty array
               // the sink stays null, so the response phase is skipped too.
               if (jaxrpcHandlers != null && jaxrpcHandlers.length != 0)
               {
                  // Handle handlers
                  message.put("handlerType", "request");
                  serverSideHandlerSink = new ServerSideHandlerSink(jaxrpcHandlers);

                  try
                  {
                     serverSideHandlerSink.handleMessage(message);
                  }
                  catch (JAXRPCException e)
                  {
                     // A handler failure becomes a RemoteException under operationException, which
                     // makes the stages below skip request formatting and invocation.
                     message.put("operationException", new RemoteException("JAXRPCException thrown while handeling request in server side handler", e));
                  }
                  // The same sink object is called again for the response; only the handlerType
                  // entry differs between the two calls.
                  message.remove("handlerType");
               }

               if (message.get("operationException") == null)
               {
                  Sink sink = new SOAP2JavaRequestFormatter();
                  sink.handleMessage(message);

                  if (message.get("operationException") == null)
                  {
                     // Extract the message context if some parser has put it in the message
                     jaxrpcMessageContext = (MessageContext) message.get("soapMessageContext");
                     // A parser may have left a SOAP message context in the message; otherwise a
                     // new one is made so the endpoint context always has one.
                     if (jaxrpcMessageContext == null)
                     {
                        // If no message context was in the message, create a new message context
                        jaxrpcMessageContext = new ObnefenMessageContext();
                     }

                     // Create a servlet endpoint context
                     ServletEndpointContext servletEndpointContext = new ObnefenServletEndpointContext(req, jaxrpcMessageContext, this.servletContext);
                     message.put("servletEndpointContext", servletEndpointContext);

                     // Actually invoke the service implementation
                     sink = new ServiceImplInvoker();
                     sink.handleMessage(message);
                  }
               }

               // The response formatter runs on every path, including when an earlier stage set
               // operationException.
               Sink sink = new Java2SOAPResponseFormatter();
               sink.handleMessage(message);

               if (serverSideHandlerSink != null)
               {
                  // Handle handlers
                  message.put("handlerType", "response");
                  
                  try
                  {
                     serverSideHandlerSink.handleMessage(message); 
                  }
                  catch (JAXRPCException e)
                  {
                     // A response handler failure replaces the outcome with a RemoteException, and
                     // the response is formatted again so the reply reflects it.
                     message.put("operationException", new RemoteException("JAXRPCException thrown while handeling response in server side handler", e)); 
                     sink = new Java2SOAPResponseFormatter();
                     sink.handleMessage(message);
                  }
               }
            }
            finally
            {
               // Restoring in finally means a failure in any stage still leaves the thread with
               // its original loader and java:comp context.
               if (orgClassLoader != null)
               {
                  Thread.currentThread().setContextClassLoader(orgClassLoader);
               }
               if (oldJavaComp != null)
               {
                  javaURLContextFactory.setJavaCompContext(oldJavaComp);
               }
            }

            // The transport runs after the context restore and is given the servlet response to
            // write the formatted message to.
            message.put("HTTPServletResponse", resp);
            Sink sink = new HTTPSOAPResponseTransport();
            sink.handleMessage(message);
         }
      }
      catch (Exception e)
      {
         // Any failure is logged and passed on to the container, so the client gets an error.
         log.error("Failed to handle SOAP request", e);
         // IOException and ServletException are rethrown as they are; anything else is wrapped in
         // a ServletException.
         if (e instanceof IOException)
            throw (IOException) e;
         if (e instanceof ServletException)
            throw (ServletException) e;
         throw new ServletException(e);
      }
      finally
      {
         // Runs whether the request succeeded, failed or took the HTML branch.
         message.close();
      }
   }

   // Escapes text for use inside an HTML attribute
   private static String escapeHtml(String text)
   {
      // Example: a URL containing a&b<c becomes a&amp;b&lt;c. Both quote characters are escaped,
      // so the result fits inside either quote style.
      StringBuffer escaped = new StringBuffer(text.length());
      for (int i = 0; i < text.length(); i++)
      {
         char c = text.charAt(i);
         switch (c)
         {
            case '&': escaped.append("&amp;"); break;
            case '<': escaped.append("&lt;"); break;
            case '>': escaped.append("&gt;"); break;
            case '\"': escaped.append("&quot;"); break;
            case '\'': escaped.append("&#39;"); break;
            default: escaped.append(c);
         }
      }
      return escaped.toString();
   }

   /**
    * Drops one leading double quote if present; null and empty strings come back unchanged.
    */
   private static String removePreceeding(String string)
   {
      if (string != null && string.length() > 0 && string.charAt(0) == '\"')
         return string.substring(1);
      else
         return string;
   }

   private static String removeTrailing(String string)
   {
      if (string != null && string.length() > 0 && string.charAt(string.length() - 1) == '\"')
         return string.substring(0, string.length() - 1);
      else
         return string;
   }

   /**
    * Example: the header value "urn:op" with its quotes becomes urn:op, a lone quote becomes the
    * empty string, and null becomes the empty string. At most one quote is removed from each end.
    */
   private String normalizeString(String string)
   {
      if (string != null)
      {
         return removePreceeding(removeTrailing(string));
      }
      else
         return "";
   }

   /**
    * Example: mapping MyService becomes /MyService, /MyService stays as is, and a null endpoint
    * gives /.
    */
   protected String calculateURLPattern(WebserviceEndpoint wsEndpoint)
   {
      String mapping;

      if (wsEndpoint != null)
      {
         mapping = wsEndpoint.getMapping();
      }
      else
      {
         mapping = "/";
      }

      if (!mapping.startsWith("/"))
      {
         mapping = "/" + mapping;
      }
      return mapping;
   }

   /**
    * Shared by init and getPortComponent and filled on first use.
    */
   static Class<?> portComponentClassCache;

   public void init(ServletContext servletContext, String webserviceDescriptionName, String portComponentName, String sessionBeanName)
   {
      this.servletContext = servletContext;
      this.sessionBeanName = sessionBeanName;
      // Precondition: the servlet context passed in is also the application's WebApplication
      // metadata; it is later cast to WebConApplication for file publishing as well.
      this.webAppMetaModel = (WebApplication) servletContext;
	 
      this.webService = webAppMetaModel.findWebService(webserviceDescriptionName);
      
      Namespace namespace = this.webService; 
      Class<?> portComponentType = portComponentClassCache;
      if (portComponentClassCache == null) {
          try {
              portComponentType = Class.forName("com.obnefen.eas.api.metamodel.PortComponent");
          } catch (ClassNotFoundException e) {
              throw new NoClassDefFoundError(e.getMessage());
          }
          portComponentClassCache = portComponentType;
      }
      PortComponent[] portComponents = (PortComponent[]) namespace.selectModelElements(new NameTypePredicate(portComponentName, portComponentType), new PortComponent[0]);
      // Only a single match by name is kept; otherwise portComponent stays unset.
      if (portComponents.length == 1)
          this.portComponent = portComponents[0];

      String wsdlPublishLocation = webService.getWsdlPublishLocation();
      if (wsdlPublishLocation != null && wsdlPublishLocation.length() != 0)
      {
         // Only file: locations are published. For an EJB web service the root directory comes
         // from the bean's endpoint URL mapping; otherwise it is the web application's root.
         if (wsdlPublishLocation.startsWith("file:"))
         {
            DirHandle rootDir = null;
            FileWSDLPublisher wsdlPublisher = null;
            if (this.webAppMetaModel instanceof EjbWebserviceWebApplication)
            {
               // In the EJB case the implementation reference must be an EJB reference; its
               // ejb-link names the stateless session bean whose endpoint mapping selects the root
               // directory.
               WebServiceEjbReference ref = (WebServiceEjbReference)this.portComponent.getServiceImplBeanRef();
               EjbWebserviceWebApplication ejbWSWebApp = (EjbWebserviceWebApplication) this.webAppMetaModel;
               String ejbLink = ref.getEjbLinkName();
               EjbMOPStatelessSessionComponent statelessSessionEJB = ejbWSWebApp.findEJB(ejbLink);
               WebserviceEndpoint wsEndpoint = statelessSessionEJB.getWebserviceEndpoint();
               String mapping = calculateURLPattern(wsEndpoint);
               rootDir = ejbWSWebApp.getRootDir(mapping);
            }
            else
            {
               rootDir = this.webAppMetaModel.getRootDir();
            }

            wsdlPublisher = new FileWSDLPublisher(wsdlPublishLocation, rootDir, webService.getWSDLFile(), (WebConApplication) servletContext, portComponent, webService);
            wsdlPublisher.publish();
         }
         else if (wsdlPublishLocation.startsWith("http:") || wsdlPublishLocation.startsWith("https:") || wsdlPublishLocation.startsWith("file:"))
         {
            // HTTP locations are not published
         }
         else
         {
            log.warn("WSDL PUBLISH LOCATION IS NOT A FILE OR HTTP URL - THIS IS NOT SUPPORTED YET - " + wsdlPublishLocation);
         }
      }

      // Built after publishing; the model and the data layer factory are reused by every request
      // through handleSOAPRequest.
      this.wsdlMetaModel = RunTimeModelBuilder.createRuntimeModel(this.webService);
      this.dataLayerFactory = getDataLayerFactory(this.wsdlMetaModel, this.webService.getJavaWSDLMapping());

   }

   /**
    * Combines a WSDL-driven factory with a JAX-RPC-mapping-driven factory. Both use the type
    * repository of the same runtime model, and the namespace-to-package map from the mapping feeds
    * the WSDL side and its types mapper.
    */
   protected DataLayerFactory getDataLayerFactory(WSDLDefinition wsdlMetaModel, JavaWSDLMapping javaMapping)
   {
      Map<?, ?> ns2PkgMap = javaMapping.getNamespace2PackageMap();

      TypesMapper typesMapper = new TypesMapper(new RuntimeModelEmitter(), wsdlMetaModel, ns2PkgMap, wsdlMetaModel.getTypeRepository(), javaMapping);
      WSDLDataLayerFactory wsdlDataLayerFactory = new WSDLDataLayerFactory(wsdlMetaModel, ns2PkgMap, typesMapper);
      JAXRPCDataLayerFactory jaxrpcDataLayerFactory = new JAXRPCDataLayerFactory(wsdlMetaModel, javaMapping, wsdlMetaModel.getTypeRepository());
      return new CombinedDataLayerFactory(wsdlDataLayerFactory, jaxrpcDataLayerFactory);
   }

   protected void showWSDL(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
   {
      String baseWSDLFile = webService.getWSDLFile();
      // Example: servlet path /ws and WSDL file /WEB-INF/wsdl/calc.wsdl give
      // /ws/serveFile/WEB-INF/wsdl/calc.wsdl; the file path is appended as is. The forward goes
      // through this servlet context, so the path is resolved within this application.
      String wsdlProviderPath = req.getServletPath() + "/serveFile";
      String rdPath = wsdlProviderPath + baseWSDLFile;
      RequestDispatcher rd = this.servletContext.getRequestDispatcher(rdPath);
      rd.forward(req, resp);
   }


   /**
    * Unlike init, a single port component is returned whatever name is asked for; with several,
    * the one whose WSDL port local name equals portName is returned, and null when none match.
    */
   protected PortComponent getPortComponent(String portName)
   {
      final Namespace namespace = webService; 
      Class<?> portComponentType = portComponentClassCache;
      if (portComponentClassCache == null) {
          try {
            portComponentType = Class.forName("com.obnefen.eas.api.metamodel.PortComponent");
          } catch (ClassNotFoundException e) {
              throw new NoClassDefFoundError(e.getMessage());
          }
          portComponentClassCache = portComponentType;
      }
      PortComponent[] portComponents = (PortComponent[]) namespace.selectModelElements(new TypePredicate(portComponentType), new PortComponent[0]);
      
      if (portComponents.length == 1) {
          return portComponents[0];
      }

      QNameWrapper port;
      for (int i = 0; i < portComponents.length; i++)
      {
          port = portComponents[i].getWSDLPort();
          if (port != null && portName.equals(port.getLocalPart())) return portComponents[i];
      }

      return null;
   }

}
