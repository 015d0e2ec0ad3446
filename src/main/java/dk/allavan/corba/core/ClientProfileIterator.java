/*
 * Chooses a client connection and an IOR profile for one remote call, then marshals and sends the
 * call, moving on to other profiles when connecting fails. setupRequest builds a ClientInvocation
 * for the pair chosen by getClientAndProfile and tags the output stream with a Context that points
 * back to this iterator. invoke and getSelectedProfile read that Context and ask for a remarshal
 * if it names another iterator. The candidate list is loaded lazily, once, and only shrinks as
 * pairs fail. A delivery failure that did not complete and looks transient becomes a
 * RemarshalException and keeps its pair.
 */
package dk.allavan.corba.core;

import com.obnefen.eas.api.cluster.CallRouter;
import com.obnefen.eas.api.cluster.CallRouterNameHelper;
import com.obnefen.eas.api.cluster.ServerInfo;
import com.obnefen.eas.api.cluster.TAG_CALL_ROUTER;
import com.obnefen.eas.api.cluster.TransactionCurrent;
import com.obnefen.eas.bootstrap.Logging;

import dk.allavan.corba.interceptor.InterceptorClientInvocation;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;

import org.apache.log4j.Category;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.IOP.IOR;
import org.omg.IOP.TaggedProfile;

class ClientProfileIterator
{
   private static Category log =
      Category.getInstance(ClientProfileIterator.class.getName());

   private ORB orb;
   private Policies policies;
   /**
    * effective_ior supplies the candidate profiles and any call router tag; orig_ior is only
    * passed on to interceptor invocations.
    */
   private IOR effective_ior;
   private IOR orig_ior;
   /**
    * Null until the first getClientAndProfile call. Entries are removed on failure and never added
    * back, so once the list is empty every later request fails with NO_RESOURCES.
    */
   private List clientsAndProfiles;
   /**
    * Null when the IOR names no usable router, in which case the first remaining candidate is
    * always chosen.
    */
   private CallRouter callRouter;

   ClientProfileIterator(ORB orb, IOR ior, IOR orig_ior, Policies policies)
   {
      this.orb = orb;
      this.policies = policies;
      this.effective_ior = ior;
      this.orig_ior = orig_ior;
   }

   OutputStream setupRequest(org.omg.CORBA.Object self, String operation,
                             boolean response_expected)
      throws InvocationFailureException, LocationForwardException
   {
      // Each pass builds an invocation on the current choice, and a failed preMarshal removes that
      // pair. For example, with three profiles whose first two refuse connections, the third pass
      // returns a stream. The loop ends when a stream is returned or the list is empty.
      while (true) {
         ClientInvocation inv = createClientInvocation(operation,
                                                       response_expected);

         try {
            OutputStream out = inv.preMarshal();
            // invoke finds the invocation again only through this Context, so a stream without it
            // is rejected there.
            out.__setContext(new Context(this, inv));

            return out;
         } catch (InvocationFailureException ex) {
            // drop the failed profile and retry with the next one, if any
            removeClientForInvocation(inv, "connect failed");

            if (clientsAndProfiles.size() == 0)
               throw ex;
         }
      }
   }

   public SelectedProfile getSelectedProfile(OutputStream out)
      throws RemarshalException
   {
      Context ctx = (Context) out.__getContext();
      if (ctx == null)
         throw new BAD_INV_ORDER("output stream has no context");

      // A stream tagged by a different iterator cannot be sent through this one, so the caller is
      // asked to marshal again.
      if (ctx.iter != this)
         throw new RemarshalException();

      ClientInvocation inv = ctx.inv;
      return inv.selectedProfile;
   }

   InputStream invoke(org.omg.CORBA.Object self,
                      OutputStream output)
      throws ApplicationException, RemarshalException,
             LocationForwardException, InvocationFailureException
   {
      Context ctx = (Context) output.__getContext();
      if (ctx == null)
         throw new BAD_INV_ORDER("OutputStream from wrong context");

      if (ctx.iter != this) {
         if (Logging.isDebugEnabled(log))
            log.debug("Causing a Remarshal because of wrong context");
         throw new RemarshalException();
      }

      // Retrieve the invocation
      ClientInvocation inv = ctx.inv;

      try {
         InputStream in = null;

         try {
            inv.postMarshal();

            if (inv.response_expected) {
               if (log.isDebugEnabled()) log.debug("before sendReceiveRequest");
               inv.sendReceiveRequest();
	          if (log.isDebugEnabled()) log.debug("after sendReceiveRequest");

               in = inv.preUnmarshal();
               // The exception id is read first. A SystemException while reading it goes to
               // unmarshalEx, and setUserException and postUnmarshal still run before the stream
               // is handed to the caller inside ApplicationException.
               if (inv.isUserException()) {
                  String exceptionId = null;
                  try {
                     exceptionId = inv.unmarshalExceptionId();
                  } catch (SystemException sex) {
                     inv.unmarshalEx(sex);
                  }
                  inv.setUserException(exceptionId);
                  inv.postUnmarshal();
                  throw new ApplicationException(exceptionId, in);
               }

               inv.postUnmarshal();

               if (in == null) {
                  throw new INTERNAL("Result InputStream is missing");
               }
               return in;
            } else {
               // One-way calls still run preUnmarshal and postUnmarshal, but no reply stream
               // exists, so callers get null.
               inv.sendOnewayRequest();
               inv.preUnmarshal();
               inv.postUnmarshal();
               return null;
            }

         } catch (InvocationFailureException e) {
            log.debug("invocation failure", e);

            SystemException sex = e.getLinkedException();
            // Only a failure known not to have reached the server (COMPLETED_NO) with TRANSIENT,
            // COMM_FAILURE or NO_RESPONSE becomes a remarshal that keeps the profile. Anything
            // else, such as COMM_FAILURE with COMPLETED_MAYBE, drops the profile and rethrows,
            // since the call may have run.
            if (e.completed == CompletionStatus.COMPLETED_NO) {
               if (sex instanceof TRANSIENT
                     || sex instanceof COMM_FAILURE
                     || sex instanceof NO_RESPONSE) {
                  if (Logging.isDebugEnabled(log))
                     log.debug("Causing a Remarshal because connection failed "
                                  + "gracefully");
                  RemarshalException rex = new RemarshalException();
                  rex.initCause(sex);
                  throw rex;
               }
            }
            if (Logging.isDebugEnabled(log))
            		log.debug("Serious communication exception");
            removeClientForInvocation(inv, "failure in delivery");
            throw e;
         } catch (ApplicationException e) {
            log.debug("application", e);
            throw e;
         } catch (LocationForwardException e) {
            log.debug("forward", e);
            throw e;
         } catch (SystemException e) {
            if (log.isDebugEnabled())
               log.debug("throwing SystemException", e);
            throw e;
         }
      } finally {
         log.debug("############");
      }
   }

   /**
    * Only the interceptor-aware invocation, used when the policies enable client interceptors,
    * also receives both IORs.
    */
   ClientInvocation createClientInvocation(String operation,
                                           boolean response_expected)
   {
      ClientAndProfile candp = getClientAndProfile(operation);

      if (policies.useClientInterceptor()) {
         return new InterceptorClientInvocation(orb,
                                                candp.client,
                                                candp.profile,
                                                policies,
                                                operation,
                                                response_expected,
                                                effective_ior,
                                                orig_ior);
      } else {
         return new ClientInvocation(orb,
                                     candp.client,
                                     candp.profile,
                                     policies,
                                     operation,
                                     response_expected);
      }
   }

   void removeClientForInvocation(ClientInvocation inv, String reason)
   {
      if (log.isDebugEnabled())
         log.debug("removing profile for " + inv.getOperation() +
                   " because " + reason);

      // The index advances only when nothing is removed, so adjacent matches are not skipped.
      // Matching uses identity on both client and selected profile, so every duplicate of that
      // pair goes.
      for (int i = 0; i < clientsAndProfiles.size();) {
         ClientAndProfile candp =
            (ClientAndProfile) clientsAndProfiles.get(i);

         if ((candp.client == inv.client)
              && (candp.profile == inv.selectedProfile))
            clientsAndProfiles.remove(i);
         else
            i++;
      }
   }

   /**
    * Synchronized, so that threads sharing this iterator load the list and router once and select
    * under one lock.
    */
   private synchronized ClientAndProfile getClientAndProfile(String operation)
   {
      if (clientsAndProfiles == null) {
         clientsAndProfiles =
            orb.__getClientsAndProfiles(effective_ior, policies);
         callRouter = getCallRouter(effective_ior);
      }
      if (clientsAndProfiles.size() == 0)
         throw new NO_RESOURCES("no profiles");

      if (callRouter == null)
         return (ClientAndProfile) clientsAndProfiles.get(0);

      // The router gets a snapshot array, and its answer must be the same object as one of the
      // elements. Any other answer logs a warning and falls back to the first candidate.
      ClientAndProfile[] all = (ClientAndProfile[])
         clientsAndProfiles.toArray(
            new ClientAndProfile[clientsAndProfiles.size()]);

      // Null when TransactionCurrent is not registered or is not of the expected type, so the
      // router may receive null.
      ServerInfo info = getTransactionServerInfo();
      ClientAndProfile result =
         (ClientAndProfile) callRouter.selectProfile(operation, all, info);

      for (int i = 0; i < all.length; i++)
         if (result == all[i])
            return result;

      log.warn("profile returned from " +
               callRouter.getClass().getName() +
               " was not in list");

      return all[0];
   }

   private ServerInfo getTransactionServerInfo()
   {
      Object c;
      try {
         c = orb.resolve_initial_references("TransactionCurrent");
      } catch (InvalidName e) {
         return null;
      }

      if (c instanceof TransactionCurrent) {
         TransactionCurrent current = (TransactionCurrent) c;
         return current.getServerInfo();
      } else {
         return null;
      }
   }

   /**
    * Only the first profile tagged TAG_CALL_ROUTER counts. Its body is a class name, which is
    * loaded through the context class loader and instantiated with its no-argument constructor.
    * Load or instantiation failures are logged and yield null, so no routing happens, while
    * RuntimeExceptions propagate.
    */
   private CallRouter getCallRouter(IOR effective_ior)
   {
      for (int i = 0; i < effective_ior.profiles.length; i++) {
         TaggedProfile tp = effective_ior.profiles[i];

         // tagged profile carrying the call router class name
         if (tp.tag == TAG_CALL_ROUTER.value) {
            InputStream in = new InputStream(tp, orb);
            String name = CallRouterNameHelper.read(in);

            try {
               Class routerClass =
                  Class.forName(name, false, getContextClassLoader());

               if (!CallRouter.class.isAssignableFrom(routerClass)) {
                  log.warn("class " + name + " is not a call router");
                  return null;
               }

               return (CallRouter) routerClass.newInstance();
            } catch (RuntimeException ex) {
               throw ex;
            } catch (ClassNotFoundException e) {
               log.warn("cannot load call router " + name, e);
            } catch (InstantiationException e) {
               log.warn("cannot instantiate call router " + name, e);
            } catch (IllegalAccessException e) {
               log.warn("cannot instantiate call router " + name, e);
            }

            return null;
         }
      }

      return null;
   }

    private ClassLoader getContextClassLoader()
    {
        // Reading inside doPrivileged makes any security-manager check use this code's permissions
        // rather than those of its callers.
        return (ClassLoader) AccessController.doPrivileged(
            new PrivilegedAction(){
                public Object run()
                {
                   return Thread.currentThread().getContextClassLoader();
                }
            }

        );

    }

   /**
    * Attached to an OutputStream to pair it with the iterator and invocation that created it.
    */
   static class Context
   {
      ClientProfileIterator iter;
      ClientInvocation inv;

      Context(ClientProfileIterator iter, ClientInvocation inv)
      {
         this.iter = iter;
         this.inv = inv;
      }
   }

}
