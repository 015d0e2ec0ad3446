package de.norbedor.bytecode.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class represents a stack frame map entry.
 * The Code attribute has a table of stack frame map entries.
 * stack_map_entry {
 *     u4 byte_code_offset;
 *     u4 number_of_locals;
 *     verification_type_info(types_of_locals[number_of_locals]);
 *     u4 number_of_items;
 *     verification_type_info(types_of_items[number_of_items]);
 * }
 *   verification_type_info {
 *          top_variable_info;
 *          integer_variable_info;
 *          float_variable_info;
 *          long_variable_info;
 *          double_variable_info;
 *          null_variable_info;
 *          uninitializedThis_variable_info;
 *          object_variable_info;
 *          uninitialized_variable_info;
 *   }
 *   top_variable_info {
 *          u1 tag = ITEM_Top; // 0
 *   }
 *   integer_variable_info {
 *          u1 tag = ITEM_Integer; // 1
 *   }
 *   float_variable_info {
 *          u1 tag = ITEM_Float; // 2
 *   }
 *   double_variable_info {
 *          u1 tag = ITEM_Double; // 3
 *   }
 *   long_variable_info {
 *          u1 tag = ITEM_Long; // 4
 *   }
 *   null_variable_info {
 *          u1 tag = ITEM_Null; // 5
 *   }
 *   uninitializedThis_variable_info {
 *          u1 tag = ITEM_UninitializedThis; // 6
 *   }
 *   object_variable_info {
 *          u1 tag = ITEM_Object; // 7
 *          u2 cpool_index;
 *   }
 *   uninitialized_variable_info {
 *          u1 tag = ITEM_Uninitialized; // 8
 *          u2 offset;
 *   }
 */
public final class StackMapEntry implements Cloneable 
{
  /**
   * Each count field goes with the tag array of the same name, following the stack_map_entry
   * layout above.
   */
  private int byte_code_offset;
  private int number_of_locals;
  private byte[] types_of_locals;
  private int[] index_of_locals;
  private int number_of_items;
  private byte types_of_items[];
  private int index_of_items[];

 /**
 * Construct object from file stream; nothing is read yet.
 * @param file Input stream
 * @throws IOException
 */
  StackMapEntry(DataInputStream file) throws IOException {
  }
    

 /**
  * Dump the entry to file stream in binary format; nothing is written yet.
  * 
  * @see StackMapEntry
  * @param file Output file stream
  * @throws IOException
  */
  public final void dump(DataOutputStream file) throws IOException
  {

  }


  /** @return shallow copy of this entry, or null if cloning fails
   */
  public StackMapEntry copy()
  {
    // Object.clone gives a shallow copy, so the copy and the original share the same arrays, and
    // changing one changes the other.
    try 
    {
      return (StackMapEntry)clone();
    } catch(CloneNotSupportedException e) {}
    // Reached only if clone throws; the class implements Cloneable, so callers still have to allow
    // for null.
    return null;
  }

}
