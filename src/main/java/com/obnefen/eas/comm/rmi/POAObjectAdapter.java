/*
 * Acts as an EJB object adapter over a PortableRemoteObjectState built from the ORB, POA name and
 * prefix, and hands most stub creation to that state. The invocation-block methods all forward to
 * a factory injected with setInvocationBlockFactory, which must be set before any of them runs.
 * Joining a bean context registers an HTTP codebase server with the state, and shutdown
 * unregisters it before shutting the state down. Cluster stubs are made by writing stubs to CDR
 * streams, reading them back as raw IORs, rewriting their tagged profiles and reading the result
 * back as a narrowed object reference.
 */
package com.obnefen.eas.comm.rmi;

import com.obnefen.eas.api.cluster.CallRouterNameHelper;
import com.obnefen.eas.api.cluster.TAG_CALL_ROUTER;
import com.obnefen.eas.api.cluster.TAG_EJB_METADATA;
import com.obnefen.eas.api.comm.InvocationBlock;
import com.obnefen.eas.api.comm.InvocationBlockFactory;
import com.obnefen.eas.api.comm.ObjectAdapter;
import com.obnefen.eas.api.comm.ObjectID;
import com.obnefen.eas.api.comm.RedirectException;
import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.IORSecurityConfig;
import com.obnefen.eas.api.rmi.PortableRemoteObjectExt;
import com.obnefen.eas.api.rmi.PortableRemoteObjectState;
import com.obnefen.eas.api.service.HTTPService;
import com.obnefen.rmi.impl.RMIState;
import com.obnefen.util.corba.Porting;

import java.beans.PropertyVetoException;
import java.beans.beancontext.BeanContext;
import java.beans.beancontext.BeanContextChildSupport;
import java.beans.beancontext.BeanContextServices;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.TooManyListenersException;

import javax.rmi.CORBA.Stub;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Category;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.ORB;
import org.omg.IIOP.ProfileBody_1_1;
import org.omg.IIOP.ProfileBody_1_1Helper;
import org.omg.IOP.IOR;
import org.omg.IOP.IORHelper;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;

public class POAObjectAdapter
    extends BeanContextChildSupport
    implements ObjectAdapter, InvocationBlockFactory {

    /**
     * Used to create the CDR streams in which IORs are rewritten.
     */
    ORB orb;

    static Category log =
        Category.getInstance(POAObjectAdapter.class.getName());

    /**
     * Target of every InvocationBlockFactory method here; while it is unset those calls throw
     * NullPointerException.
     */
    InvocationBlockFactory factory;

    PortableRemoteObjectState state;

    public POAObjectAdapter(ORB orb, String poaName, String prefix) {
        // The state receives this adapter, which it can use as its invocation block factory.
        state = PortableRemoteObjectExt.createState(orb, poaName, prefix, this);

        this.orb = orb;
    }

    /**
     * The HTTP server is registered only when joining a non-null context; leaving a context just
     * updates the superclass.
     */
    @Override
    public void setBeanContext(BeanContext c) throws PropertyVetoException {

        super.setBeanContext(c);

        if (c != null) {
            setupHttpService();
        }
    }

    private void setupHttpService() {

        // Relies on createState having returned an RMIState; otherwise this cast throws
        // ClassCastException.
        RMIState rmiState = (RMIState) state;

        HTTPService service = getHttpService();

        if ((service == null) && log.isDebugEnabled()) {
            log.debug("no http service available!");
        }

        // A null service from getHttpService is still passed on here; URL, host and IO failures
        // are logged and not rethrown, so joining the context still succeeds.
        try {

            String endPointName = getCodebaseEndpoint();

            rmiState.registerHttpServer(service, endPointName);
        } catch (MalformedURLException e) {
            log.error("malformed url");
        } catch (UnknownHostException e) {
            log.error("unknown host");
        } catch (IOException e) {
            log.error("IO exception");
        }
    }

    String getCodebaseEndpoint() throws UnknownHostException, IOException {
        // The endpoint name comes from a system property, with a fixed default when it is unset;
        // registration and unregistration both use this value, so they agree.
        return System.getProperty("obnefen.rmi.codebase.endpoint", "RMI_CLASS_DOWNLOADING");
    }

    /**
     * Returns null when there is no bean context, and treats TooManyListenersException as no
     * service. This adapter is passed as child, requestor and revocation listener.
     */
    HTTPService getHttpService() {

        HTTPService http = null;

        // Assumes any context set here provides services; a plain BeanContext fails this cast.
        BeanContextServices bcs = (BeanContextServices) this.getBeanContext();

        if (bcs == null) {
            return null;
        }

        try {
            http =
                (HTTPService)bcs.getService(this, this, HTTPService.class,
                    null, this);
        } catch (TooManyListenersException e) {
            http = null;
        }

        return http;
    }

    /**
     * Revocation is ignored, so a registered HTTP server stays registered until shutdown.
     */
    protected void serviceRevoked(Class serviceClass) {

    }

    public void setInvocationBlockFactory(InvocationBlockFactory factory) {
        this.factory = factory;
    }

    public Remote createStub(ObjectID objectID, Class home,
        IORSecurityConfig sec) throws RemoteException {
        return state.toStub(objectID, home, sec);
    }

    public Remote createStub(ObjectID objectID, Class home, EjbComponent c)
        throws RemoteException {
        return state.toStub(objectID, home, c);
    }

    public Remote createStub(ObjectID objectID, Class home)
        throws RemoteException {
        return state.toStub(objectID, home);
    }

    public Remote createStub(Remote impl) throws RemoteException {

        // The implementation must be exported before PortableRemoteObject.toStub can find its
        // stub.
        PortableRemoteObject.exportObject(impl);

        return PortableRemoteObject.toStub(impl);
    }

    public PortableRemoteObjectState getState() {
        return state;
    }

    public void suspend() {
        throw new RuntimeException("NYI");
    }

    public void resume() {
        throw new RuntimeException("NYI");
    }

    public void shutdown() {

        // Unregistration failures are logged and swallowed so that state.shutdown below always
        // runs.
        try {
            RMIState rmiState = (RMIState) state;
            rmiState.unregisterHttpService(getHttpService(),
                getCodebaseEndpoint());
        } catch (UnknownHostException e) {
            log.error("unknown host");
        } catch (IOException e) {
            log.error("IO exception");
        }

        state.shutdown();
    }

    public Object getSelector(Class type, Method method) {
        return factory.getSelector(type, method);
    }

    public InvocationBlock createInvocationBlock(ObjectID id, Object method) {
        return factory.createInvocationBlock(id, method);
    }

    public ClassLoader getClassLoader() {
        return factory.getClassLoader();
    }

    public ObjectID preinvoke(ObjectID id) throws RedirectException {
        return factory.preinvoke(id);
    }

    public boolean requiresTransaction(ObjectID id, Object spec)
        throws NoSuchMethodException {
        return factory.requiresTransaction(id, spec);
    }


    /**
     * Builds an instance stub that addresses the cluster home's endpoints but carries the
     * instance's object key and EJB metadata component. For example, a home with IIOP profiles for
     * two servers plus a call-router profile, combined with an instance whose key is K, gives
     * three profiles: two IIOP profiles that both carry K, and the unchanged router profile.
     */
    public Remote createClusterInstanceStub(Remote clusterHomeStub,
        Remote instanceStub) {

        // write both stubs to a stream

        org.omg.CORBA.portable.OutputStream os = orb.create_output_stream();
        os.write_Object((Stub) clusterHomeStub);
        os.write_Object((Stub) instanceStub);
        // Both stubs sit in one stream, so the IORs must be read back in the order they were
        // written.
        org.omg.CORBA.portable.InputStream in = os.create_input_stream();

        // read them back in as raw IORs, in the same order

        org.omg.IOP.IOR clusterHomeIOR =
            org.omg.IOP.IORHelper.read(in);

        org.omg.IOP.IOR instanceIOR =
            org.omg.IOP.IORHelper.read(in);

        // Take the object key and the EJB metadata component
        // from the instance's IIOP profiles.

        byte[] instanceKey = null;
        TaggedComponent ejbMetaDataComponent = null;

        // If the instance has several IIOP profiles, the key and metadata component come from the
        // last one that has them.
        for (int i = 0; i < instanceIOR.profiles.length; i++) {
            TaggedProfile tp = instanceIOR.profiles[i];
            if (tp.tag == TAG_INTERNET_IOP.value) {
                org.omg.CORBA.portable.InputStream tpin =
                    Porting.open_encapsulated_input_stream(tp.profile_data,
                        0, tp.profile_data.length, orb);
                ProfileBody_1_1 body = ProfileBody_1_1Helper.read(tpin);
                instanceKey = body.object_key;

                for (int j = 0; j < body.components.length; j++) {
                    if (body.components[j].tag == TAG_EJB_METADATA.value)
                        ejbMetaDataComponent = body.components[j];
                }
            }
        }

        // An instance stub without any IIOP profile cannot be rebuilt, so it is rejected.
        if (instanceKey == null)
            throw new IllegalArgumentException("instanceStub has no object key");

        // rebuild the instance's profiles from the cluster home's profiles,
        // carrying the instance key and metadata component

        instanceIOR.profiles = new TaggedProfile[clusterHomeIOR.profiles.length];
        // The new profile array matches the cluster home's length and positions; any profile tag
        // other than IIOP or call router throws INTERNAL.
        for (int i = 0; i < clusterHomeIOR.profiles.length; i++) {
            TaggedProfile tp = clusterHomeIOR.profiles[i];
            if (tp.tag == TAG_INTERNET_IOP.value) {
                org.omg.CORBA.portable.InputStream tpin =
                    Porting.open_encapsulated_input_stream(tp.profile_data,
                        0, tp.profile_data.length, orb);
                ProfileBody_1_1 body = ProfileBody_1_1Helper.read(tpin);
                body.object_key = instanceKey;
                // Only components that already carry the EJB metadata tag are replaced; none are
                // added.
                for (int j = 0; j < body.components.length; j++) {
                    if (body.components[j].tag == TAG_EJB_METADATA.value)
                        body.components[j] = ejbMetaDataComponent;
                }
                // Each rewritten body must be re-encapsulated before it can become a profile
                // again.
                org.omg.CORBA.portable.OutputStream tpout =
                    Porting.create_encapsulated_output_stream();
                ProfileBody_1_1Helper.write(tpout, body);

                instanceIOR.profiles[i] =
                    new TaggedProfile(tp.tag, Porting.extract_data(tpout));
            } else if (tp.tag == TAG_CALL_ROUTER.value) {
                // call router profile
                instanceIOR.profiles[i] = tp;
            } else {
                throw new INTERNAL("unhandled profile tag=" + tp.tag);
            }
        }

        // Now write out instanceIOR with the new profile, and read it
        // back in producing a narrowed stub.

        org.omg.CORBA.portable.OutputStream oo = orb.create_output_stream();
        org.omg.IOP.IORHelper.write(oo, instanceIOR);

        org.omg.CORBA.portable.InputStream ii = oo.create_input_stream();

        // Reading the rewritten IOR back through a CDR stream yields a live object reference for
        // it.
        org.omg.CORBA.Object obj = ii.read_Object();

        // The stub is narrowed to the first interface implemented by the instance stub's class.
        Class type = (instanceStub.getClass().getInterfaces())[0];

        return (Remote) PortableRemoteObject.narrow(obj, type);
    }

    /**
     * Caches the java.rmi.Remote class after the first lookup in createClusterStub0.
     */
    static Class remoteClass;

    public Remote createClusterStub(Remote[] replicas, String callRouterClassName) {
        try {
            // The state is pushed for the duration of the build, and popped in finally even if
            // building throws.
            PortableRemoteObjectExt.pushState(state);
            return createClusterStub0(replicas, callRouterClassName);
        } finally {
            PortableRemoteObjectExt.popState();
        }
    }

    /**
     * Merges every replica's profiles into one IOR and appends a new call-router profile when a
     * name is given. For example, three replicas that each have one IIOP profile and an old router
     * profile yield three IIOP profiles, plus one router profile if callRouterClassName is
     * non-null.
     */
    public Remote createClusterStub0(Remote[] replicas,
        String callRouterClassName) {

        // An empty array is rejected because the result's type id is read from the first replica.
        if (replicas.length == 0) {
            throw new IllegalArgumentException("passed-in stubs array is empty");
        }

        org.omg.CORBA.portable.OutputStream os = orb.create_output_stream();
        for (int i = 0; i < replicas.length; i++) {
            os.write_Object((Stub) replicas[i]);
        }
        org.omg.CORBA.portable.InputStream in = os.create_input_stream();

        ArrayList profiles = new ArrayList();
        IOR[] iors = new IOR[replicas.length];

        for (int i = 0; i < replicas.length; i++) {

            // The IORs are read in array order, matching the order the stubs were written.
            iors[i] = IORHelper.read(in);

            for (int j = 0; j < iors[i].profiles.length; j++) {

                // existing call router profiles are dropped
                if (iors[i].profiles[j].tag == TAG_CALL_ROUTER.value)
                    continue;

                profiles.add(iors[i].profiles[j]);
            }
        }

        // add in call router name if given
        if (callRouterClassName != null) {
            // The router name is written into an encapsulation that becomes the new profile's
            // data.
            os = Porting.create_encapsulated_output_stream();
            CallRouterNameHelper.write(os, callRouterClassName);

            TaggedProfile tp =
                new TaggedProfile(TAG_CALL_ROUTER.value, Porting.extract_data(os));
            profiles.add(tp);
        }

        // The type id is taken from iors[0].
        IOR result = new IOR();
        // Only the first replica's type id is kept; the type ids of the other replicas are not
        // compared.
        result.type_id = iors[0].type_id;
        result.profiles = (TaggedProfile[])
            profiles.toArray(new TaggedProfile[profiles.size()]);

        os = orb.create_output_stream();
        IORHelper.write(os, result);

        in = os.create_input_stream();

        org.omg.CORBA.Object obj = in.read_Object();

        Class c = remoteClass;

        if (c == null) {
            try {
                c = (remoteClass = Class.forName("java.rmi.Remote"));
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }

        // The merged reference is narrowed to java.rmi.Remote, not to a specific interface.
        return (Remote) PortableRemoteObject.narrow(obj, c);
    }
}
