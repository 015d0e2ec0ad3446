/*
 * Wraps a Client and the SelectedProfile used to reach it, presenting them as a CallProfile. Host,
 * port and the connected, secure and local flags come straight from the client. Server info is
 * decoded on demand from the profile's clustered-server tagged component and cached on the client.
 */
package dk.allavan.corba.core;

import com.obnefen.eas.api.cluster.CallProfile;
import com.obnefen.eas.api.cluster.ClusteredServerInfo;
import com.obnefen.eas.api.cluster.ClusteredServerInfoHelper;
import com.obnefen.eas.api.cluster.ServerInfo;
import com.obnefen.eas.api.cluster.ServerInfoImpl;
import com.obnefen.eas.api.cluster.TAG_CLUSTERED_SERVER;

/*
 * Adapter class that implements the CallProfile interface.
 */
class ClientAndProfile implements CallProfile
{
    final Client client;
    final SelectedProfile profile;
    
    ClientAndProfile(Client client, SelectedProfile profile)
    {
        this.client = client;
        this.profile = profile;
    }

    /**
     * Returns client.serverInfo if already set. Otherwise it scans the profile's components for a
     * TAG_CLUSTERED_SERVER entry, decodes it through an InputStream bound to the client's ORB, and
     * stores the result on the client. Later calls, and other wrappers sharing that client, then
     * reuse it. If no component matches, null is returned and the scan repeats on the next call.
     */
    public ServerInfo getServerInfo()
    {
        if(client.serverInfo != null)
        {
            return client.serverInfo; // can assume that it all ready exist.
        }
        else
        {
           /*
            * Read the info from the profile's tagged component.
            * No synchronization needed; concurrent threads produce the same content.
            */
            for(int i=0; i < profile.components.length; i++)
            {
                    if(profile.components[i].tag == TAG_CLUSTERED_SERVER.value)
                    {
                        InputStream in = new InputStream(profile.components[i],client.orb);
                        ClusteredServerInfo info = ClusteredServerInfoHelper.read(in);
                        client.serverInfo = new ServerInfoImpl(info);
                        // Only the first matching component is decoded.
                        break;
                    }
            }
        }
        return client.serverInfo;
    }

    public String getHostName()
    {
        return client.getHostName();
    }

    public int getPort()
    {
        return client.getPort();
    }

    public boolean isLocal()
    {
        return client.isLocal();
    }

    public boolean isConnected()
    {
        return client.isConnected();
    }

    public boolean isSecure()
    {
        return client.isSecure();
    }
    
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("ClientAndProfile{ ");
        // For a connected, non-secure remote client on host h, port 2809, the result is
        // "ClientAndProfile{ target=h:2809 connected remote}".
        sb.append("target=").append(getHostName()).append(":").append(getPort());
        if(isConnected())
            sb.append(" connected");
        if(isSecure())
                sb.append(" secure");
        if(isLocal())
            sb.append(" local");
        else
            sb.append(" remote");
        
        sb.append("}");
        return sb.toString();
    }

    /**
     * Equality ignores the profile and server info and compares host name, port and the three
     * flags of any CallProfile. The connected flag is live, so two objects can stop being equal
     * once one connection changes state.
     */
    public boolean equals(Object obj)
    {
        if(obj == this)
            return true;
        if(obj instanceof CallProfile)
        {
            CallProfile other = (CallProfile) obj;
            if(!other.getHostName().equals(getHostName()))
                return false;
            if(!(other.getPort() == getPort()))
                return false;
            if(!(other.isConnected() == isConnected()))
                return false;
            if(!(other.isSecure() == isSecure()))
                return false;
            if(!(other.isLocal() == isLocal()))
                return false;
            return true;
        }
        return false;
    }
}
