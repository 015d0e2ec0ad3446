package dk.allavan.corba.core;

import dk.allavan.corba.interceptor.InterceptorManager;
import dk.allavan.corba.interceptor.ServerRequestInfoImpl;

import java.util.ArrayList;

import org.apache.log4j.Category;
import org.omg.CORBA.Any;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.UnknownException;
import org.omg.IOP.IOR;
import org.omg.IOP.ServiceContext;
import org.omg.PortableServer.Servant;

  /**
    Server-side CORBA invocation.
    This is the base class that is used for this (incoming) call
    on the server side.
   */
  public abstract class ServerInvocation
  {
    static final Category log = Category.getInstance(ServerInvocation.class);
    ORB                     orb;
    ServerInvocationTerminator  terminator;
    SelectedProfile         selectedProfile;
    int                     request_id;
    String                  operation;
    boolean                 reply_sent = false;
    OutputStream            out;
    InputStream             in;
    ServiceContext[]        requestSCL;
    ArrayList               replySCL;
    Servant                 servant;
    POA                     poa;
    boolean                 didCallPostinvoke;
    boolean                 userExceptionHappened;
    
    InterceptorManager      iManager;
    ServerRequestInfoImpl   sri;
    /**
     * Stores the request state and binds the input stream to this ORB before any unmarshalling. in
     * must not be null. replySCL starts empty so interceptors can append reply contexts to it.
     */
    public ServerInvocation(ORB orb, 
                     ServerInvocationTerminator terminator, 
                     SelectedProfile profile, 
                     int request_id, 
                     String operation, 
                     InputStream in,
                     ServiceContext[] scl)
    {
      this.orb = orb;
      this.terminator = terminator;
      this.selectedProfile = profile;
      this.request_id = request_id;
      this.operation = operation;
      this.in = in;
      this.requestSCL = scl;
      this.replySCL = new ArrayList();
      //set orb here for IO
      in.__setORB(orb);
      iManager   = orb.__getInterceptorManager();
    }
    
    /**
     * A request info is created only when server interceptors exist. While sri stays null, every
     * later interceptor hook in this class is skipped.
     */
    void receiveRequestServiceContexts(Policies policies, 
                                       byte[] poa_id, 
                                       byte[] object_id)
    throws LocationForwardException
    {
      if (iManager.haveServerInterceptors())
      {
        sri = iManager.serverCreateReceiveRequest(this, requestSCL, replySCL, policies, poa_id, object_id);
        iManager.serverReceiveRequestServiceContexts(sri);
      }
    }
    
    /** Does the client expect a response to this invocation. */
    public boolean responseExpected()
    {
      // A null terminator means no reply is sent for this call.
      if (terminator != null)
        return true;
      else
        return false;
    }
    
    /** Returns the current output stream, may be null. */
    public OutputStream getOutput()
    {
      return out;
    }
    
    /** create the output buffer and stream. */
    OutputStream createOutput(int header_size)
    {
      // The header_size bytes at the front are reserved, and the body starts with 128 bytes.
      // createOutput(0) is used when there is no terminator.
      byte[] data = new byte[128]; // body size guess
      ByteBuffer buf = new ByteBuffer(data, header_size, 0);
      out = new OutputStream(buf, orb, in.__getCharConverter());
      return out;
    }
    
    /** Must be called before unmarshalling data to trigger Interceptors. */
    public InputStream preUnmarshal()
    {
      return in;
    }
    
    /** Report syntax exception during in-unmarshalling. */
    public void unmarshalEx(SystemException ex)
    throws LocationForwardException
    {
      throw ex;
    }
    
    /** Must be called after unmarshalling data to trigger Interceptors. */
    public void postUnmarshal()
    throws LocationForwardException
    {
      if (log.isDebugEnabled())
        log.debug("postUnmarshal");
      if (sri != null)
        iManager.serverReceiveRequest(sri);
      else
        if (log.isDebugEnabled())
          log.debug("no server request interceptor");
    }
    
    /** Called when starting marshalling data, 
     * creates a local output stream if responseExpected() == false.
     * Must be called before marshalling, trigger Interceptors.
     */
    public OutputStream preMarshal()
    throws LocationForwardException
    {
      return preMarshal0();
    }
    
    public OutputStream preMarshal0()
    throws LocationForwardException
    {
      // Order matters. The send_reply interceptors run first. Then postinvoke runs once for the
      // servant, which is cleared so a second call does not repeat it. Only after that is the
      // reply prepared, so it picks up any context the interceptors added.
      if (sri != null)
        iManager.serverSendReply(sri);
      if (servant != null)
      {
        servant = null;
        didCallPostinvoke = true;
        poa.__postinvoke();
      }
      if (terminator != null)
        terminator.prepareReply(this, getReplySCL());
      else
        createOutput(0);
      return out;
    }
    
    void setServantAndPOA(Servant servant, POA poa)
    {
      // Interceptors see the servant and POA before this invocation records them.
      if (sri != null)
        iManager.serverSetupServant(sri, servant, poa);
      this.servant = servant;
      this.poa = poa;
    }
    
    public ServiceContext[] getReplySCL()
    {
      // Copies the reply contexts as they are now. Contexts added later are not in the returned
      // array.
      ServiceContext[] scl = new ServiceContext[replySCL.size()];
      replySCL.toArray(scl);
      return scl;
    }
    
    /** Report syntax exception during out-marshalling. */
    public void marshalEx(SystemException ex)
    throws LocationForwardException
    {
      throw ex;
    }
    
    /** Must be called after marshalling data.
     * Sends the reply.
     */
    public void postMarshal()
    throws LocationForwardException
    {
      try
      {
        // The return still runs the finally block, so reply_sent becomes true even with no
        // terminator, or if sendReply throws.
        if (terminator == null)
          return;
        terminator.sendReply(this);
      }
      finally
      {
        reply_sent = true;
      }
    }
    
    /** Set an IDL-declared user exception, 
     * do not call postMarshal after this method.
     */
    public void setUserException(Any any)
    {
      // An interceptor may turn the outcome into a system exception or a forward. In that case no
      // user exception is written. Interceptors see the Any wrapped in an UnknownUserException.
      try {
        if (sri != null)
        {
          UnknownUserException uex = new UnknownUserException(any);
          iManager.serverSendException(sri, false, uex);
        }
      } catch (SystemException ex) {
        setSystemException(ex);
        return;
      } catch (LocationForwardException ex) {
        setLocationForward(ex.getIor(), ex.isPermanent());
        return;
      }
      if (terminator == null)
        return;
      terminator.prepareUserException(this, getReplySCL());
      try {
        // out was set up by prepareUserException just above.
        any.write_value(out);
      }
      catch (SystemException ex)
      {
        try {
          marshalEx(ex);
        } catch (LocationForwardException forward_ex) {
          // a forward while marshalling a user exception is not supported
          throw new INTERNAL();
        }
      }
      userExceptionHappened = true;
    }
    
    /** Start marshalling an IDL-declared user exception, 
     * must call this method exactly once 
     * followed by endUserException(), 
     * null is returned if no response is expected
     * or an interceptor raised an exception.
     */
    public OutputStream beginUserException()
    {
      // Returns null when no reply is expected or an interceptor replaced the outcome. Callers
      // must then skip marshalling.
      try {
        if (sri != null)
          iManager.serverSendException(sri, false, null);
      } catch (SystemException ex) {
        setSystemException(ex);
        return null;
      } catch (LocationForwardException ex) {
        setLocationForward(ex.getIor(), ex.isPermanent());
        return null;
      }
      if (terminator == null)
        return null;
      terminator.prepareUserException(this, getReplySCL());
      userExceptionHappened = true;
      return out;
    }
    
    /** Return true if a user exception has been set or begun
     * and no system exception or forward has replaced it.
     */
    public boolean userExceptionHappened()
    {
      return userExceptionHappened;
    }
    
    /** Ends marshalling an IDL-declared user exception, 
     * must call beginUserException exactly once prior to this.
     */
    public void endUserException()
    {
      if (terminator == null)
        return;
      // Ending without a successful beginUserException raises INTERNAL, but only when a reply is
      // expected.
      if (! userExceptionHappened)
        throw new INTERNAL();
      try
      {
        terminator.sendUserException(this);
      }
      finally
      {
        reply_sent = true;
      }
    }
    
    /** Call this for exceptions where you have
     * not called preMarshal already.
     */
    public void setSystemException(SystemException ex)
    {
      try {
        if (sri != null)
          iManager.serverSendException(sri, true, ex);
      } catch (SystemException eex) {
        if (log.isDebugEnabled())
          log.debug("exception in InterceptorManager", eex);
        ex = eex;
      } catch (LocationForwardException eex) {
        if (log.isDebugEnabled())
          log.debug("exception in IManager", eex);
        setLocationForward(eex.getIor(), eex.isPermanent());
        return;
      }
      if (terminator == null)
        return;
      // A system exception replaces any user exception begun earlier.
      userExceptionHappened = false;
      // Local calls skip this service context; only replies sent through other terminators carry
      // it.
      if (! (terminator instanceof LocalServer))
      {
        // attach the exception to the reply service contexts
        if (replySCL == null)
          replySCL = new ArrayList();
        // For an UnknownException, the wrapped originalEx is encoded rather than the wrapper
        // itself.
        if (ex instanceof UnknownException)
          replySCL.add(Util.getServiceContextForUnknownException(((UnknownException) ex).originalEx, orb));
        else
          replySCL.add(Util.getServiceContextForUnknownException(ex, orb));
      }
      try
      {
        terminator.systemException(this, ex, getReplySCL());
      }
      finally
      {
        reply_sent = true;
      }
    }
    
    /** Report that this object should re-transmit the request
     * at the new location.
     * Do not call postMarshal() after this metod.
     */
    public void setLocationForward(IOR ior, boolean permanent)
    {
      try {
        // If an interceptor raises its own forward, the method recurses with the new IOR and this
        // ior is never sent.
        if (sri != null)
          iManager.serverSendLocationForward(sri, ior);
      } catch (SystemException ex) {
        setSystemException(ex);
        return;
      } catch (LocationForwardException ex) {
        setLocationForward(ex.getIor(), ex.isPermanent());
        return;
      }
      if (terminator == null)
        return;
      // A forward replaces any user exception begun earlier.
      userExceptionHappened = false;
      try
      {
        terminator.forward(this, ior, permanent, getReplySCL());
      }
      finally
      {
        reply_sent = true;
      }
    }
    
    public abstract void invoke();
    
    public String getOperation()
    {
      return operation;
    }
    
    public int getRequestID()
    {
      return request_id;
    }
    
    /**
     * True once preMarshal has run the POA postinvoke for this call.
     */
    public boolean didCallPostinvoke()
    {
      return didCallPostinvoke;
    }
    
  }
