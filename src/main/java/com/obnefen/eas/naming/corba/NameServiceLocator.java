package com.obnefen.eas.naming.corba;

import com.obnefen.util.ByteString;

import dk.allavan.corba.core.RootLocator;

import org.omg.CORBA.LocalObject;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;

/** A trivial implementation of RootLocator.
 * It can only resolve the nameservice
 * and the init object. */

class NameServiceLocator extends LocalObject implements RootLocator
{
  ByteString nameservice;
  ByteString initservice;
  org.omg.CORBA.Object root, init;
  
  NameServiceLocator(org.omg.CORBA.Object init,
                     org.omg.CORBA.Object root)
    {
      this.root = root;
      this.init = init;
      nameservice = new ByteString("NameService");
      initservice = new ByteString("INIT");
    }

  public org.omg.CORBA.Object locate(byte[] data)
    {
      // Keys are matched against the bytes of "NameService" and "INIT"; anything else locates to
      // null.
      ByteString key = new ByteString(data);
      if (key.equals(nameservice))
        {
          NamingContext ctx = NamingContextHelper.narrow(root);
          NameComponent[] nc = {new NameComponent("obnefen","")};
          try
            {
              // "NameService" maps to the "obnefen" binding under root, and any resolve failure
              // maps to null.
              return ctx.resolve(nc);
            }
          catch (Exception e)
            {
              return null;
            }
        }
      else if (key.equals(initservice))
        {
          return init;
        }
      return null;
    }
}
