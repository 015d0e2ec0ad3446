/*
 * Owns one GIOP server per acceptor plus a single local server, and passes activate, hold and
 * destroy to each of them in creation order.
 */
package dk.allavan.corba.core;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.NO_RESOURCES;

public class ServerManager
{
  ORB orb;
  boolean destroyed;
  List servers;
  LocalServer local;
  
  ServerManager(ORB orb, Acceptor[] acceptors, Adapter adapter)
  {
    this.orb = orb;
    this.destroyed = false;
    this.servers = new ArrayList();
    // An empty acceptor array is rejected with NO_RESOURCES before any server is built.
    if (acceptors.length == 0)
      throw new NO_RESOURCES("no available acceptors");
    for (int i = 0; i < acceptors.length; i++)
    {
      GIOPServer server = new GIOPServer(orb, acceptors[i], adapter);
      servers.add(server);
    }
    local = new LocalServer(orb, adapter);
    servers.add(local);
  }
  
  public void activate()
  {
    for (int i = 0; i < servers.size(); i++)
      ((Server)servers.get(i)).activate();
  }
  
  public void hold()
  {
    for (int i = 0; i < servers.size(); i++)
      ((Server)servers.get(i)).hold();
  }
  
  public void destroy()
  {
    // Destroy runs only once; later calls return early, and clearing the list means activate and
    // hold afterwards reach no server.
    if (destroyed)
      return;
    destroyed = true;
    for (int i = 0; i < servers.size(); i++)
      ((Server)servers.get(i)).destroy();
    servers.clear();
  }
  
  LocalServer getLocalServer()
  {
    return local;
  }
}
