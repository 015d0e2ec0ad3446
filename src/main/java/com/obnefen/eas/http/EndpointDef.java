/*
 * Holds the settings for one endpoint: its port, whether it is secure or local, its virtual and
 * default host names, a creator that can build the Endpoint, and the Endpoint itself. Each field
 * has a plain getter and setter with no validation or checks between fields.
 */
package com.obnefen.eas.http;

import com.obnefen.eas.api.tcp.Endpoint;

import org.apache.log4j.Category;

class EndpointDef
{
   final static Category log = Category.getInstance(EndpointDef.class);
   /**
    * The fields are protected, so same-package code and subclasses can read them directly,
    * bypassing the getters.
    */
   protected String virtualHost;
   protected String defaultHost;
   protected EndpointCreator endpointCreator;
   protected Endpoint endpoint;
   /**
    * No range check is made. Until setPort is called the port is 0, secure and local are false,
    * and the references are null.
    */
   protected int port;
   protected boolean secure;
   protected boolean local;

   void setVirtualHost(String virtualHost)
   {
      this.virtualHost = virtualHost;
   }

   String getVirtualHost()
   {
      return virtualHost;
   }

   void setDefaultHost(String defaultHost)
   {
      this.defaultHost = defaultHost;
   }

   String getDefaultHost()
   {
      return defaultHost;
   }

   void setEndpointCreator(EndpointCreator endpointCreator)
   {
      this.endpointCreator = endpointCreator;
   }

   EndpointCreator getEndpointCreator()
   {
      return endpointCreator;
   }

   void setEndpoint(Endpoint endpoint)
   {
      this.endpoint = endpoint;
   }

   Endpoint getEndpoint()
   {
      return endpoint;
   }

   void setPort(int port)
   {
      this.port = port;
   }

   int getPort()
   {
      return port;
   }

   void setSecure(boolean secure)
   {
      this.secure = secure;
   }

   boolean isSecure()
   {
      return secure;
   }

   void setLocal(boolean local)
   {
      this.local = local;
   }

   boolean isLocal()
   {
      return local;
   }
}
