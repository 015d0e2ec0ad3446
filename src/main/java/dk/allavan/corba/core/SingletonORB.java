/*
 * A restricted ORB where most operations throw NO_IMPLEMENT, while named values, exception lists,
 * environments, anys, TypeCode factories and the two static encapsulation stream helpers still
 * work. Each disabled method calls one private helper that always throws, so any return statement
 * after it is unreachable and only satisfies the declared return type. The TypeCode factories are
 * final and delegate to static TypeCodeUtil methods, so their results do not depend on this
 * instance.
 */
package dk.allavan.corba.core;

import java.applet.Applet;
import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.OperationDef;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.WrongTransaction;

  public class SingletonORB
  extends org.omg.CORBA_2_3.ORB
  {
    /**
     * Shared throw point for every disabled operation; the message is the same for all of them, so
     * a stack trace is needed to tell which call failed.
     */
    private void illegalSingletonOperation()
    {
      throw new NO_IMPLEMENT("illegal operation on singleton ORB");
    }
    
    public String[] list_initial_services()
    {
      illegalSingletonOperation();
      return null;
    }
    
    /**
     * Initial references can't be listed, resolved or registered on this ORB; the declared
     * InvalidName is never raised because NO_IMPLEMENT is thrown first.
     */
    public org.omg.CORBA.Object resolve_initial_references(String name)
    throws InvalidName
    {
      illegalSingletonOperation();
      return null;
    }
    
    public void register_initial_reference(String name, 
					   org.omg.CORBA.Object obj)
    throws InvalidName
    {
      illegalSingletonOperation();
    }
    
    /**
     * Stringified references are refused in both directions.
     */
    public String object_to_string(org.omg.CORBA.Object object)
    {
      illegalSingletonOperation();
      return null;
    }
    
    public org.omg.CORBA.Object string_to_object(String stringRef)
    {
      illegalSingletonOperation();
      return null;
    }
    
    /**
     * NVList creation is disabled, including operation lists built from an OperationDef or from an
     * object.
     */
    public NVList create_list(int count)
    {
      illegalSingletonOperation();
      return null;
    }
    
    public NVList create_operation_list(OperationDef oper)
    {
      illegalSingletonOperation();
      return null;
    }
    
    public NVList create_operation_list(org.omg.CORBA.Object oper)
    {
      illegalSingletonOperation();
      return null;
    }
    
    public NamedValue create_named_value(String name,
					 Any value, 
					 int flags)
    {
      // Works without ORB state: the NamedValueImpl constructor receives only the name, value and
      // flags.
      return new NamedValueImpl(name, value, flags);
    }
    
    public ExceptionList create_exception_list()
    {
      return new ExceptionListImpl();
    }
    
    public ContextList create_context_list()
    {
      illegalSingletonOperation();
      return null;
    }
    
    public Context get_default_context()
    {
      illegalSingletonOperation();
      return null;
    }
    
    public Environment create_environment()
    {
      return new EnvironmentImpl();
    }
    
    /**
     * Dynamic invocation batching is disabled; polling or fetching deferred responses below throws
     * as well, and get_next_response never reaches WrongTransaction.
     */
    public void send_multiple_requests_oneway(Request[] requests)
    {
      illegalSingletonOperation();
    }
    
    public void send_multiple_requests_deferred(Request[] requests)
    {
      illegalSingletonOperation();
    }
    
    public boolean poll_next_response()
    {
      illegalSingletonOperation();
      return false;
    }
    
    public Request get_next_response()
    throws WrongTransaction
    {
      illegalSingletonOperation();
      return null;
    }
    
    /**
     * Subclasses can't override these factories, and none of them reads this instance.
     */
    public final TypeCode create_struct_tc(String id, 
					   String name, 
					   StructMember[] members)
    {
      return TypeCodeUtil.create_struct_tc(id, name, members);
    }
    
    public final TypeCode create_union_tc(String id, 
					  String name, 
					  TypeCode discriminator_type,
					  UnionMember[] members)
    {
      return TypeCodeUtil.create_union_tc(id, name, discriminator_type, members);
    }
    
    public final TypeCode create_enum_tc(String id, 
					 String name, 
					 String[] members)
    {
      return TypeCodeUtil.create_enum_tc(id, name, members);
    }
    
    public final TypeCode create_alias_tc(String id, 
					  String name, 
					  TypeCode original_type)
    {
      return TypeCodeUtil.create_alias_tc(id, name, original_type);
    }
    
    public final TypeCode create_exception_tc(String id, 
					      String name, 
					      StructMember[] members)
    {
      return TypeCodeUtil.create_exception_tc(id, name, members);
    }
    
    public final TypeCode create_interface_tc(String id, String name)
    {
      return TypeCodeUtil.create_interface_tc(id, name);
    }
    
    public final TypeCode create_string_tc(int bound)
    {
      return TypeCodeUtil.create_string_tc(bound);
    }
    
    public final TypeCode create_wstring_tc(int bound)
    {
      return TypeCodeUtil.create_wstring_tc(bound);
    }
    
    public final TypeCode create_fixed_tc(short digits, short scale)
    {
      return TypeCodeUtil.create_fixed_tc(digits, scale);
    }
    
    public final TypeCode create_sequence_tc(int bound, TypeCode element_type)
    {
      return TypeCodeUtil.create_sequence_tc(bound, element_type);
    }
    
    public final TypeCode create_recursive_sequence_tc(int bound, int offset)
    {
      return TypeCodeUtil.create_recursive_sequence_tc(bound, offset);
    }
    
    public final TypeCode create_array_tc(int length, TypeCode element_type)
    {
      return TypeCodeUtil.create_array_tc(length, element_type);
    }
    
    public final TypeCode create_value_tc(String id, 
					  String name, 
					  short type_modifier, 
					  TypeCode concrete_base, 
					  ValueMember[] members)
    {
      return TypeCodeUtil.create_value_tc(id, name, type_modifier, concrete_base, members);
    }
    
    public final TypeCode create_value_box_tc(String id, 
					      String name, 
					      TypeCode boxed_type)
    {
      return TypeCodeUtil.create_value_box_tc(id, name, boxed_type);
    }
    
    public final TypeCode create_native_tc(String id, String name)
    {
      return TypeCodeUtil.create_native_tc(id, name);
    }
    
    public final TypeCode create_recursive_tc(String id)
    {
      return TypeCodeUtil.create_recursive_tc(id);
    }
    
    public final TypeCode create_abstract_interface_tc(String id, String name)
    {
      return TypeCodeUtil.create_abstract_interface_tc(id, name);
    }
    
    public final TypeCode get_primitive_tc(TCKind kind)
    {
      return TypeCodeUtil.get_primitive_tc(kind);
    }
    
    public boolean work_pending()
    {
      illegalSingletonOperation();
      return false;
    }
    
    public void perform_work()
    {
      illegalSingletonOperation();
    }
    
    public void run()
    {
      illegalSingletonOperation();
    }
    
    /**
     * Lifecycle calls throw too, so the singleton can't be run, shut down or destroyed through
     * this API.
     */
    public void shutdown(boolean wait_for_completion)
    {
      illegalSingletonOperation();
    }
    
    public void destroy()
    {
      illegalSingletonOperation();
    }
    
    public Any create_any()
    {
      // Unlike the other working factories, the Any is bound to this ORB instance.
      return new AnyImpl(this);
    }
    
    public org.omg.CORBA.portable.OutputStream create_output_stream()
    {
      // The instance method is disabled; the static encapsulation helpers below build streams
      // without any ORB.
      illegalSingletonOperation();
      return null;
    }
    
    public static org.omg.CORBA.portable.OutputStream create_encapsulation_output_stream()
    {
      // Writes the endian marker first, matching the __readEndian call that
      // create_encapsulation_input_stream makes before reading anything else.
      OutputStream out = new OutputStream();
      out.__writeEndian();
      return out;
    }
    
    public static org.omg.CORBA.portable.InputStream create_encapsulation_input_stream(byte[] data)
    {        
      // The buffer covers the whole array from offset 0; a null array fails here with
      // NullPointerException, and the stream is built with no ORB.
      ByteBuffer buf = new ByteBuffer(data, 0, data.length);
      InputStream in = new InputStream(buf, null, false);
      // Reads the endian marker before anything else, so it must be the encapsulation's first
      // item.
      in.__readEndian();
      return in;
    }

    /**
     * Connecting or disconnecting objects is not supported.
     */
    public void connect(org.omg.CORBA.Object obj) 
    {
      illegalSingletonOperation();
    }

    public void disconnect(org.omg.CORBA.Object obj) 
    {
      illegalSingletonOperation();
    }
    
    /**
     * Policy creation is refused, so PolicyError is never thrown from here.
     */
    public Policy create_policy(int policy_type, Any val) throws PolicyError
    {
      illegalSingletonOperation();
      return null;
    }
    
    /**
     * Both overloads throw, so this class can't be configured by ORB.init(String[], Properties) or
     * ORB.init(Applet, Properties).
     */
    protected void set_parameters(String args[], Properties props)
    {
	illegalSingletonOperation();
    }

    protected void set_parameters(Applet app, Properties props)
    {
	illegalSingletonOperation();
    }
  }
