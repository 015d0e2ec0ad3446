package dk.allavan.corba.core;

import com.obnefen.util.IdentityHashMap;
import com.obnefen.util.SmallMap;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

import javax.rmi.CORBA.ValueHandler;

import org.apache.log4j.Category;
import org.omg.CORBA.CustomMarshal;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.WStringValueHelper;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueBase;

/**
 * Writes CORBA values into the shared output stream, sharing repeated objects, repository ids and
 * codebases through back-references and framing nested chunked values. Each writer belongs to one
 * OutputStream and holds state across nested calls.
 */
final class ValueWriter {

    static Category log = Category.getInstance(ValueWriter.class);

    // Buffer related variables
    ByteBuffer buf;
    OutputStream out;

    // Write state variables
    boolean currentValueIsChunked;
    /**
     * Set after a value header or a nested end tag so the next primitive write opens a chunk
     * lazily; see checkBeginChunk.
     */
    boolean nextPrimitiveValueStartsAChunk;
    /**
     * Nesting depth of chunked values. The end tag of a value is its negated depth.
     */
    int chunkingLevel;
    /**
     * Offset of the open chunk's size field; 0 means no chunk is open.
     */
    int startPosOfCurrentChunk;
    /**
     * Offset of the last end tag written at depth above 1; 0 means none can be merged.
     */
    int lastEndTagPos;
    int valueOfLastEndTag;
    ValueHandler valueHandler;

    /**
     * Each table maps an item to the buffer offset where it was first written, so a repeat becomes
     * an indirection back to that offset.
     */
    Map instanceTable; // Serializable -> Integer
    Map idTable;       // String -> Integer
    Map idListTable;   // IDArray -> Integer
    Map codebaseTable; // String -> Integer

    static String[] EMPTY_SARR = new String[0];


    ValueWriter(OutputStream out) {
        // Buffer related variables
        this.out = out;
        // Offsets stored in the tables are positions in this shared buffer.
        this.buf = out.buf;

        // Write state variables
        this.currentValueIsChunked = false;
        this.nextPrimitiveValueStartsAChunk = false;

        // Data for indirections
        this.instanceTable = new IdentityHashMap();
        this.idTable = new SmallMap();
        this.idListTable = new SmallMap();
        this.codebaseTable = new SmallMap();
    }

    /**
     * Broken write state aborts with an Error rather than a CORBA exception.
     */
    private void fatal(String reason) {
        throw new Error(reason);
    }

    /**
     * The equivalent of a string array. We need this in order to use the array
     * as a HashTable key.
     */
    static class IDArray implements Serializable {
        String[] ids;
        int hashCode;

        IDArray(String[] ids) {
            this.ids = ids;
            // XOR makes the hash independent of order while equals stays order-sensitive. Arrays
            // with the same ids in another order share a hash but are not equal, which is still
            // consistent.
            int h = 0;
            for (int i = 0; i < ids.length; i++)
                h ^= ids[i].hashCode();
            this.hashCode = h;
        }

        public int hashCode() {
            return hashCode;
        }

        public boolean equals(Object obj) {
            if (obj instanceof IDArray && obj != null)
                return Arrays.equals(ids, ((IDArray) obj).ids);
            else
                return false;
        }
    }

    /**
     * Checks whether a indirection has to be written or not. In that case, it
     * writes it.
     *
     * @return false if a new value has to be written
     */
    private boolean checkIndirection(Map table, Serializable obj) {
        // A hit writes the -1 tag, then a negative offset from the start of the offset field back
        // to the recorded position. For example, recorded 100 with the tag ending at 204 gives 100
        // - 204 = -104.
        Integer pos = (Integer) table.get(obj);

        if (pos != null) {
            out.write_long(-1); // Write indirection tag
            int off = pos.intValue() - buf.pos;
            out.write_long(off); // Write indirection offset
            return true;
        }
        return false;
    }

    /**
     * Starts a chunk
     */
    private void startChunk() {

        // check state
        if (!currentValueIsChunked) {
            fatal("not chunked");
        }

        // Start new chunk
        out.write_long(0); // Fake value because chunk size not yet known
        // Remembers where the placeholder size sits so endChunk can patch it; write_long may align
        // first, so this is taken after writing.
        startPosOfCurrentChunk = buf.pos - 4;
        if (log.isDebugEnabled())
            log.debug("start chunk @ " + startPosOfCurrentChunk);
    }

    /**
     * Ends a chunk
     */
    private void endChunk() {

        // check state
        if (!currentValueIsChunked) {
            fatal("not chunked");
        }

        // Nothing to close when no chunk is open, so calling this twice is harmless.
        if (startPosOfCurrentChunk > 0) {

            // Compute the and write the size of the chunk
            int size = buf.pos - (startPosOfCurrentChunk + 4);
            int save = buf.pos;
            // Back-patches the placeholder, then restores the write position.
            buf.pos = startPosOfCurrentChunk;
            if (log.isDebugEnabled())
                log.debug("end chunk @ " + startPosOfCurrentChunk + " size=" + size + "; end=" + save);
            out.write_long(size);
            buf.pos = save;

            // Manage position variables
            startPosOfCurrentChunk = 0;
        }
    }

    /**
     * Get helper by (1) trying to load a class named $(object.getClass().getName())Helper or,
     * if (1) fails, trying to load a class named $(TypeCode.id())Helper.
     *
     * @param object the object whose class will be searched for a helper
     * @param tc     the TypeCode where the name of a helper may be found
     * @return null if no helper could be found
     */
    private BoxedValueHelper getHelper(Serializable object, TypeCode tc) {
        Class helperClass = null;

        // Try to load helper class using value's class as base for the
        // helper class name.
        try {
            String helperClassName = object.getClass().getName() + "Helper";
            helperClass = Util.classForName(helperClassName);
            // A class that is not a BoxedValueHelper is dropped here so the repository-id lookup
            // still gets a chance.
            if (BoxedValueHelper.class.isAssignableFrom(helperClass) == false) {
                helperClass = null;
            }
        } catch (ClassNotFoundException e) {
        }

        // Try to load helper class using TypeCode's repository ID as base for the
        // helper class name.
        if (helperClass == null && tc != null) {
            try {
                String repId = tc.id();
                String helperClassName = Util.idToClass(repId) + "Helper";
                helperClass = Util.classForName(helperClassName);
            } catch (BadKind e) {
            } catch (ClassNotFoundException e) {
            }
        }

        if (helperClass != null) {
            try {
                // A class from the second lookup that is not a helper fails this cast, which is
                // caught, so the result is null.
                return (BoxedValueHelper) helperClass.newInstance();
            } catch (ClassCastException e) {
            } catch (InstantiationException e) {
            } catch (IllegalAccessException e) {
            }
        }

        return null;
    }

    /**
     * Writes a value.
     *
     * @param object       the object that shall be marshaled
     * @param repositoryID ignored
     */
    void writeValue(Serializable object, String repositoryID) {

        // Object null?
        if (object == null) {
            out.write_long(0);
            return;
        }

        // This object already written?
        if (checkIndirection(instanceTable, object))
            return;

        // ... Plus extra checks
        boolean isStreamableValue = object instanceof StreamableValue;
        // Such values are written with their own _write or marshal code instead of an RMI value
        // handler.
        boolean isCustomMarshaled = object instanceof CustomMarshal;

        if (isStreamableValue || isCustomMarshaled) {

            ValueBase valueBase = (ValueBase) object;

            // Get the array gives the type hierarchy - most specific one first
            String[] ids = valueBase._truncatable_ids();
            String id = ids[0];
            // More than one id means base types follow the most specific id, so a receiver may
            // truncate to one of them.
            boolean isTruncatable = ids.length > 1;
            boolean sameType = false;

            // Calculate and write the value tag
            int valueTag;
            if (sameType && (chunkingLevel <= 1 || !isTruncatable)) {
                valueTag = 0x7fffff00;
                ids = EMPTY_SARR;
            } else if (isTruncatable) {
                // Tag bits 0x06 make startValue write the whole id list.
                valueTag = 0x7fffff06;
            } else {
                // Tag bits 0x02 make startValue write only one id.
                valueTag = 0x7fffff02;
                if (ids.length > 1) {
                    ids = new String[1];
                    ids[0] = id;
                }
            }

            // Start local value and set next-byte-marker
            int objPos = startValue(valueTag, ids, null, isCustomMarshaled | (isTruncatable & !sameType));
            // Registered before the body is written, so a reference back to this object from
            // inside its own state becomes an indirection instead of recursing.
            instanceTable.put(object, new Integer(objPos));

            // Write the value
            if (isStreamableValue) {
                ((StreamableValue) object)._write(out);
            } else {
                ((CustomMarshal) object).marshal(out);
            }

            // End local value
            endValue();

        } else {

            // Try to locate the helper to use when serializing
            BoxedValueHelper helper = getHelper(object, null);

            // Fall back on using Standard RMI/IIOP (Streaming) if a helper could
            // not be found - using the object's class name as possible base for
            // the helper's class name.
            if (helper == null) {
                // The given repository id is not used on either path; ids come from the class or
                // the helper.
                writeRMIValue(object, repositoryID);
            } else {
                // If a a helper could be found: write the value on the excepted
                // way.
                writeValue(object, helper);
            }
        }
    }

    /**
     * Writes a value.
     *
     * @param object       the object that shall be marshaled
     * @param repositoryID ignored
     */
    public void writeRMIValue(Serializable object, String repositoryID) {

        // Object null?
        if (object == null) {
            out.write_long(0);
            return;
        }

        // This object already written?
        if (checkIndirection(instanceTable, object))
            return;

        // Is the object a String?
        if (object instanceof String) {
            // Strings go as boxed wide-string values.
            WStringValueHelper.write(out, (String) object);
            return;
        }

        // Use RMI/IIOP value handler
        if (valueHandler == null)
            valueHandler = javax.rmi.CORBA.Util.createValueHandler();
        // Is a special replacement object to be transmitted?
        {
            // A replacement object is written and registered in place of the original. The
            // original itself is not entered in the instance table.
            Serializable replacement = valueHandler.writeReplace(object);
            if (object != replacement) {

                // Null replacement?
                if (replacement == null) {
                    out.write_long(0);
                    return;
                }

                // This replacement object already written?
                if (checkIndirection(instanceTable, replacement))
                    return;

                // Use replacement instead
                object = replacement;
            }
        }

        // Determine values to use when writing the value tag
        Class clz = object.getClass();
        int valueTag = 0x7fffff02;
        String codebase = javax.rmi.CORBA.Util.getCodebase(clz);
        // Bit 0x01 tells startValue to write the codebase after the tag.
        if (codebase != null && codebase.length() != 0)
            valueTag |= 0x1;
        String[] ids = new String[1];
        ids[0] = valueHandler.getRMIRepositoryID(clz);

        // Start local value and set next-byte-marker
        int objPos = startValue(valueTag, ids, codebase, true /* always chunked */);
        instanceTable.put(object, new Integer(objPos));

        // Write the value
        valueHandler.writeValue(out, object);

        // End local value
        endValue();
    }

    /**
     * Writes a value by using a boxed value helper.
     *
     * @param object   the object that shall be marshaled
     * @param tc       the TypeCode for the object
     * @param bvhelper the helper to use when serializing the object
     */
    public void writeValue(Serializable object, TypeCode tc, BoxedValueHelper bvhelper) {

        // Object null?
        if (object == null) {
            out.write_long(0);
            return;
        }

        // This object already written?
        if (checkIndirection(instanceTable, object))
            return;

        // Try to find a helper.
        if (bvhelper == null) {
            bvhelper = getHelper(object, tc);
        }
        // There is no fallback to RMI on this path; a missing helper is a MARSHAL error.
        if (bvhelper == null) {
            throw new MARSHAL("Can't locate helper");
        }

        // Determine values needed to write the value tag
        String ids[] = new String[1];
        ids[0] = bvhelper.get_id();
        int valueTag = 0x7fffff02;

        // Start local value and set next-byte-marker
        int objPos = startValue(valueTag, ids, null, false);
        instanceTable.put(object, new Integer(objPos));

        // Write the value
        bvhelper.write_value(out, object);

        // End local value
        endValue();
    }

    /**
     * Writes a value; the given class is not used.
     */
    void writeValue(Serializable object, Class valueClass) {
        writeValue(object, (String) null /* repositoryId */);
    }

    /**
     * Writes a value by using the specified helper.
     */
    void writeValue(Serializable object, BoxedValueHelper helper) {
        writeValue(object, null, helper);
    }

    /**
     * Starts a local value by writing the value tag and manipulating the
     * global values used on the fly by the i/o routines.
     */
    private int startValue(int valueTag, String[] ids, String codebase, boolean chunkedValue) {
        // Chunking is only ever switched on here. Only endValue at depth 1 switches it off again.
        this.currentValueIsChunked |= chunkedValue;
        int posOfValueTag;

        // Write the value tag
        {
            int vtag = valueTag;

            // If this value is located within the scope of an other value
            // that was chunked, close the chunk of this other value now.
            if (currentValueIsChunked) {
                // Bit 0x08 marks the value as chunked.
                vtag |= 0x8;
                chunkingLevel++;
                nextPrimitiveValueStartsAChunk = false;
                // A value tag may not sit inside a chunk, so a chunk the enclosing value left open
                // is closed first.
                if (chunkingLevel > 1 && startPosOfCurrentChunk > 0) {
                    endChunk();
                }
            }

            // Write the value tag
            out.write_long(vtag);

            // Remember the position of this value tag; it is returned to the caller.
            posOfValueTag = buf.pos - 4;
            if (log.isDebugEnabled()) {
                log.debug("writeValue @ " + posOfValueTag + " tag=" + Integer.toHexString(vtag) + " id=" + ids[0]);
            }

            // Write the codebase?
            if ((vtag & 0x01) == 0x01) {
                if (!checkIndirection(codebaseTable, codebase)) {
                    // Aligned before recording, so an indirection points at the string's length
                    // field.
                    out.__align(4);
                    codebaseTable.put(codebase, new Integer(buf.pos));
                    out.write_string(codebase);
                }
            }

            // Write repository ids?
            if ((vtag & 0x06) == 0x06) {
                // The whole id list is shared as one unit, and each id in it is also shared on its
                // own.
                IDArray idarray = new IDArray(ids);
                if (!checkIndirection(idListTable, idarray)) {
                    out.__align(4);
                    idListTable.put(idarray, new Integer(buf.pos));
                    out.write_long(ids.length);
                    for (int i = 0; i < ids.length; i++) {
                        if (!checkIndirection(idTable, ids[i])) {
                            out.__align(4);
                            idTable.put(ids[i], new Integer(buf.pos));
                            out.write_string(ids[i]);
                        }
                    }
                }
            } else if ((vtag & 0x06) == 0x02) {
                if (!checkIndirection(idTable, ids[0])) {
                    out.__align(4);
                    idTable.put(ids[0], new Integer(buf.pos));
                    out.write_string(ids[0]);
                }
            }
        }

        // Set the next-byte-marker
        if (this.currentValueIsChunked) {
            this.nextPrimitiveValueStartsAChunk = true;
            // The body's first chunk is opened by the first primitive write, not here.
            this.startPosOfCurrentChunk = 0;
            this.lastEndTagPos = 0;
        }

        // Finished
        return posOfValueTag;
    }

    /**
     * Ends a local value
     */
    void endValue() {

        // Is currently not chunked -> do nothing
        if (!currentValueIsChunked)
            return;

        // Is currently chunked -> close chunk and end tag
        boolean startNewChunk = this.nextPrimitiveValueStartsAChunk;
        this.nextPrimitiveValueStartsAChunk = false;

        // Write end tag (possibly by rewriting a previously written chunk tag
        if (lastEndTagPos > 0 && buf.pos == (lastEndTagPos + 4)) {

            // Overwrite..

            valueOfLastEndTag++;
            buf.pos = lastEndTagPos;
            if (log.isDebugEnabled())
                log.debug("rewriting endTag" + valueOfLastEndTag + ", chunkingLevel=" + chunkingLevel);
            out.write_long(valueOfLastEndTag);

        } else {

            // Write an empty chunk if one was pending, else close the open chunk
            if (startNewChunk) {
                // No primitive followed the header or the last nested value, so no chunk was open.
                out.write_long(0);
            } else {
                endChunk();
            }
            valueOfLastEndTag = -this.chunkingLevel;
            if (log.isDebugEnabled())
                log.debug("writing endTag" + valueOfLastEndTag + ", chunkingLevel=" + chunkingLevel);
            out.write_long(valueOfLastEndTag);
            // The outermost end tag is never merged, so its position is not kept.
            if (this.chunkingLevel > 1)
                this.lastEndTagPos = buf.pos - 4;
        }

        // Make sure we have no open chunk
        if (startPosOfCurrentChunk != 0) {
            fatal("startPosOfCurrentChunk is " + startPosOfCurrentChunk + "; there should be no chunk here!");
        }

        // Manage position variables
        if (this.chunkingLevel == 1) {
            this.currentValueIsChunked = false;
            this.lastEndTagPos = 0;
            this.valueOfLastEndTag = 0;
        } else {
            // More fields of the enclosing value must go into a fresh chunk.
            this.nextPrimitiveValueStartsAChunk = true;
        }
        this.chunkingLevel--;
    }

    /**
     * Opens the flagged chunk once; it does nothing until startValue or endValue sets the flag.
     */
    public void checkBeginChunk() {
        if (this.nextPrimitiveValueStartsAChunk) {
            this.nextPrimitiveValueStartsAChunk = false;
            startChunk();
        }
    }
}
