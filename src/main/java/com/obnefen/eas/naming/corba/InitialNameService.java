/*
 * Handles a single dynamically dispatched operation, "get": it reads a service name from the
 * request and replies with one object reference. Any other operation raises BAD_OPERATION. The
 * reference comes from resolving a fixed name in the naming context given to the constructor.
 */
package com.obnefen.eas.naming.corba;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

class InitialNameService extends Servant implements InvokeHandler
{
  org.omg.CORBA.Object nameService;

  InitialNameService(org.omg.CORBA.Object nameService)
    {
      this.nameService = nameService;
    }
  
  /**
   * The same repository id is reported for every POA and object id.
   */
  static String[] _iface =
  {
    "IDL:com/obnefen/eas/naming/corba/InitialNameService:1.0"
  };


  public String[] _all_interfaces(POA poa, byte[] id)
  {
    return _iface;
  }


  public OutputStream _invoke(String method, InputStream _input,
                              ResponseHandler handler) throws SystemException
  {
    if (method.equals("get"))
      {
        String service = _input.read_string();
        OutputStream _out = handler.createReply();
        // Only "NameService" is answered, with whatever "obnefen" is bound to; any other name gets
        // a nil reference.
        if (service.equals("NameService"))
          {
            // The stored reference is narrowed again on each request.
            NamingContext ctx = NamingContextHelper.narrow(nameService);
            NameComponent[] nc = {new NameComponent("obnefen","")};
            try
              {
                _out.write_Object(ctx.resolve(nc));
              }
            catch (Exception e)
              {
                // Any exception thrown by resolve still produces a normal reply, carrying a nil
                // reference.
                _out.write_Object(null);
              }
          }
        else
          {
            _out.write_Object(null);
          }
        return _out;
      }
    // Reached for every operation name other than "get".
    throw new BAD_OPERATION();
  }
}
