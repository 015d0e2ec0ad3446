/*
 * Implements the Management interface as an HTTP client in which only invoke does real work: it
 * POSTs an MBean operation call to /mejb/invoke on host:port and returns the deserialized reply.
 * The operation name, object name and signature travel as query parameters. The parameter array is
 * Java-serialized into the request body through a pipe fed by a helper thread. Credentials come
 * from the fields, from EASLoginUtil or from a console prompt, and a 401 reply clears them so the
 * next attempt asks again. The username and password fields keep whatever was last obtained, so
 * later calls reuse them.
 */
package com.obnefen.eas.util;

import com.obnefen.util.Password;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.j2ee.ListenerRegistration;
import javax.management.j2ee.Management;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Category;
import org.apache.log4j.spi.LoggingEvent;

public class OldHttpBasedManagementProxy implements Management {
  static final Category log = Category.getInstance(OldHttpBasedManagementProxy.class);

  /**
   * Mutable per-proxy state: invoke and promptForUserPw overwrite username and password, and
   * invoke sets both to null after a 401.
   */
  String host;
  int port;
  String username;
  String password;
  /**
   * Base number of POST attempts per invoke call; invoke allows one extra attempt when it had to
   * fetch credentials from EASLoginUtil.
   */
  private static int MAX_LOGIN_TRIES = 3;

  public OldHttpBasedManagementProxy(String host, int port, String username, String password) {
    this.host = host;
    this.port = port;
    this.username = username;
    this.password = password;
  }


  /**
   * Apart from invoke, the Management and EJBObject methods here send no request and return a
   * fixed value (null or false) or do nothing.
   */
  public Set queryNames(ObjectName name, QueryExp query) throws RemoteException {
    return null;
  }

  public boolean isRegistered(ObjectName name) throws RemoteException {
    return false;
  }

  public Integer getMBeanCount() throws RemoteException {
    return null;
  }

  public MBeanInfo getMBeanInfo(ObjectName name) throws IntrospectionException, InstanceNotFoundException,
      ReflectionException, RemoteException {
    return null;
  }

  public Object getAttribute(ObjectName name, String attribute) throws MBeanException, AttributeNotFoundException,
      InstanceNotFoundException, ReflectionException, RemoteException {
    return null;
  }

  public AttributeList getAttributes(ObjectName name, String[] attributes) throws InstanceNotFoundException,
      ReflectionException, RemoteException {
    return null;
  }

  public void setAttribute(ObjectName name, Attribute attribute) throws InstanceNotFoundException,
      AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException, RemoteException {
  }

  public AttributeList setAttributes(ObjectName name, AttributeList attributes) throws InstanceNotFoundException,
      ReflectionException, RemoteException {
    return null;
  }

  /**
   * Sends one operation call and maps the reply, retrying only on 401. Returns the result object,
   * rethrows a returned exception, or wraps transport and protocol failures in MBeanException.
   */
  public Object invoke(
      final ObjectName objectName,
      String operationName,
      final Object params[],
      String signature[])
      throws InstanceNotFoundException, MBeanException, ReflectionException {

    StringBuffer sb = new StringBuffer("http://");
    sb.append(this.host + ":" + this.port);
    sb.append("/mejb/invoke?");
    sb.append("objectName=");
    sb.append(encode(objectName.toString()));

    sb.append("&operationName=");
    sb.append(encode(operationName));

    sb.append("");
    for (int i = 0; i < signature.length; i++) {
      sb.append("&signature=");
      sb.append(encode(signature[i]));
      sb.append("");
    }
    String url = sb.toString();


    // The appender discards every event. It stays attached to the root category only for this
    // call, because the outer finally removes it.
    Category cat = Category.getRoot();
    Appender logAppender = new AppenderSkeleton() {
      public void append(LoggingEvent event) {
      }


      public void close() {
      }


      public boolean requiresLayout() {
        return false;
      }
    };
    cat.addAppender(logAppender);
    boolean failSilently = false;

    int maxTries;
    maxTries = OldHttpBasedManagementProxy.MAX_LOGIN_TRIES;
    // EASLoginUtil may supply stored credentials. They get one extra attempt, and a 401 on it is
    // not logged, so a bad stored login falls through to the prompt. Example: 3 + 1 = 4 attempts.
    if (this.username == null || this.password == null) {
      EASLoginUtil.UserAndPassword up = EASLoginUtil.getUserNameAndPassword(true, this.host);
      this.username = (String) up.getUser();
      this.password = (String) up.getPassword();
      failSilently = true;
      maxTries++;
    }


    try {
      for (int i = 0; i < maxTries; i++) {
        // we possibly prompt for username/password twice the first time through
        if (this.username == null || this.password == null) {
          promptForUserPw();
          // From here on a 401 is logged, since the user typed these credentials.
          failSilently = false;
        }

        // use httpclient
        final HttpClient client = new HttpClient();
        // Preemptive authentication sends the credentials with the first request instead of
        // waiting for a challenge.
        client.getState().setAuthenticationPreemptive(true);

        PostMethod httppost = null;
        PipedInputStream pIn = null;
        try {
          httppost = new PostMethod(url);

          // Sets the username and password to use for this request
          if (this.username != null && this.password != null) {
            Credentials credentials = new UsernamePasswordCredentials(this.username, this.password);
            client.getState().setCredentials(null, null, credentials);
          }


          // The writer thread serializes params into the pipe while HttpClient reads pIn as the
          // request body. Doing both on one thread could block once the pipe buffer fills.
          pIn = new PipedInputStream();
          final PipedOutputStream pOut = new PipedOutputStream(pIn);
          final ObjectOutputStream oOut = new ObjectOutputStream(pOut);
          // Thread for sakeof not blocking
          Thread tmpThread = new Thread() {
            public void run() {
              try {
                oOut.writeObject(params);
                oOut.close();
              } catch (IOException e) {
                log.error("Error writing params", e);
              }
            }
          };
          tmpThread.start();

          // set the body of the request
          ((EntityEnclosingMethod) httppost).setRequestBody(pIn);

          // content type is x-java-serialized-object
          httppost.setRequestHeader("content-type", "x-java-serialized-object");
          // -2: chunked content length
          ((EntityEnclosingMethod) httppost).setRequestContentLength(-2);

          // ----retrieve response -----
          client.executeMethod(httppost);
          // The server returns thrown exceptions as serialized objects. Those matching the
          // declared checked types, RuntimeException and Error are rethrown, and anything else is
          // the return value. Reading goes through the filter from HttpBasedManagementProxy.
          if (httppost.getStatusCode() == HttpStatus.SC_OK) {
            InputStream is = httppost.getResponseBodyAsStream();
            ObjectInputStream objectIn = new ObjectInputStream(is);
            objectIn.setObjectInputFilter(HttpBasedManagementProxy.RESULT_FILTER);
            Object result = objectIn.readObject();
            if (result instanceof InstanceNotFoundException) {
              throw (InstanceNotFoundException) result;
            } else if (result instanceof MBeanException) {
              throw (MBeanException) result;
            } else if (result instanceof ReflectionException) {
              throw (ReflectionException) result;
            } else if (result instanceof RuntimeException) {
              throw (RuntimeException) result;
            } else if (result instanceof Error) {
              throw (Error) result;
            } else {
              return result;
            }
          } else if (httppost.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
            if (!failSilently) {
              log.error("Login Failed");
            }

            // Clearing both fields makes the next iteration prompt for new credentials.
            this.username = this.password = null;
          } else {
            // Any status other than 200 or 401 ends the call without retrying.
            throw new MBeanException(null, "Unexpected failure: " + httppost.getStatusLine().toString());
          }
        } finally {
          // Runs on every attempt, so each retry starts with a released connection and a closed
          // pipe.
          if (httppost != null) {
            httppost.releaseConnection();
          }
          if (pIn != null) {
            try {
              pIn.close();
            } catch (IOException e) {
              log.debug("Error closing pipe", e);
            }
          }
        }
      }

      // Reached only when every attempt got a 401.
      throw new MBeanException(null, "Max login attempts exceeded");
    } catch (ClassNotFoundException e) {
      throw new MBeanException(e, "Error invoking operation " + operationName);
    } catch (ConnectException e) {
      // ConnectException and NoRouteToHostException are IOException subclasses, so they must be
      // caught before IOException to get these host-specific messages.
      throw new MBeanException(null, "Unable to connect to server at " + this.host + ":" + this.port);
    } catch (NoRouteToHostException e) {
      throw new MBeanException(null, "Unable to connect to server at " + this.host + ":" + this.port
                                     + ": No route to host");
    } catch (IOException e) {
      throw new MBeanException(e, "Error invoking operation " + operationName);
    } finally {
      cat.removeAppender(logAppender);
    }
  }

  /**
   * Every Java platform must support UTF-8, so the checked exception is rethrown unchecked instead
   * of being declared.
   */
  private static String encode(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Reads the username from standard input and the password through Password.prompt. It stores
   * both in the fields and also as the system properties obnefen.login and obnefen.password.
   */
  private void promptForUserPw() throws IOException {
    System.out.print("Please specify username to connect with [administrator]: ");
    System.out.flush();
    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    String input = br.readLine();
    // End of input (null) or an empty line selects administrator.
    if (input == null || "".equals(input)) {
      input = "administrator";
    }

    this.username = input;
    System.setProperty("obnefen.login", input);

    char passwd[] = Password.prompt("Please specify password to connect with");

    this.password = new String(passwd);
    System.setProperty("obnefen.password", new String(passwd));
  }


  public String getDefaultDomain() throws RemoteException {
    return null;
  }

  public ListenerRegistration getListenerRegistry() throws RemoteException {
    return null;
  }

  public EJBHome getEJBHome() throws RemoteException {
    return null;
  }

  public Object getPrimaryKey() throws RemoteException {
    return null;
  }

  public void remove() throws RemoteException, RemoveException {
  }

  public Handle getHandle() throws RemoteException {
    return null;
  }

  public boolean isIdentical(EJBObject obj) throws RemoteException {
    return false;
  }
}
