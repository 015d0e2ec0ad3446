/*
 * Identifies an EJB home or instance by its kind, qualified component name, primary key and a
 * cluster hash, and converts that identity to and from a compact byte array. Every layout starts
 * with a kind byte, and entity IDs add a tag for the primary-key type. Then come the stored hash
 * code, the cluster hash, the component name and, where present, the key. The byte array is cached
 * after encoding or decoding and is dropped whenever the name or cluster hash changes. equals
 * compares those cached bytes when both sides have them, and keys other than String, Long and
 * Integer go through Java serialization, read back with a caller-supplied class loader.
 */
package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.metamodel.MOPEjbComponent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import org.apache.log4j.Category;

/**
 * Implements the default strategy for EjbIDs.
 * <p>
 * An EjbID and an EJB object is associated through its primary key:
 * therefore the hashCode() and equals() methods consider instances
 * of DefaultEjbID equal iff their kind and componentName are equal
 * AND their primaryKeys are equal.
 */
public final class DefaultEjbID implements EjbID {

    private static final Category log = Category.getInstance(DefaultEjbID.class.getName());

    //----------------------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------------------

    private static final byte HOME_ID = 0x00;
    /**
     * Kind codes, of which HOME_ID above is the first, form byte 0 of every encoding.
     */
    private static final byte SESSION_ID = 0x01;
    private static final byte ENTITY_ID = 0x02;
    /**
     * Key-type tags appear only as byte 1 of entity encodings, so they can reuse the same values
     * as the kind codes.
     */
    private static final byte OBJECT_PK = 0x00;
    private static final byte STRING_PK = 0x01;
    private static final byte INTEGER_PK = 0x02;
    private static final byte LONG_PK = 0x03;
    private static final byte NULL_PK = 0x04;

    //----------------------------------------------------------------------------
    // Fields
    //----------------------------------------------------------------------------

    private String componentName;
    private Object primaryKey;
    /**
     * Set at construction, or taken from the bytes when decoded, and recomputed only when
     * setEjbComponent changes the name; hashCode() returns it without recomputing.
     */
    private int hashCode;
    private byte kind;
    /**
     * Encoded with the ID but left out of the hash code; changing it drops the cached bytes.
     */
    private int clusterHash;
    /**
     * Transient, and null in IDs built by fromByteArray until setEjbComponent is called.
     */
    private transient MOPEjbComponent ejbComponent;
    /**
     * Cache of the encoded form; null means toByteArray0 must rebuild it.
     */
    private transient byte[] byteRepresentation;

    /**
     * Used only by fromByteArray: it takes the hash code from the bytes instead of computing it,
     * and keeps the input array as the cache.
     */
    private DefaultEjbID(String componentName, byte kind, Object pk, int hashCode, int clusterHash, byte[] binaryRepresentation) {
        this.kind = kind;
        this.componentName = componentName;
        this.primaryKey = pk;
        this.hashCode = hashCode;
        this.clusterHash = clusterHash;
        this.byteRepresentation = binaryRepresentation;
    }

    /**
     * The name must be assigned before computeHashCode runs, because the hash is derived from it.
     */
    private DefaultEjbID(MOPEjbComponent ejbc, byte kind, Object pk, int clusterHash) {
        this.kind = kind;
        this.ejbComponent = ejbc;
        componentName = ejbc.getQualifiedName();
        this.primaryKey = pk;
        hashCode = computeHashCode();
        this.clusterHash = clusterHash;
    }

    protected DefaultEjbID(MOPEjbComponent ejbc, int clusterHash) {
        // Home IDs carry no primary key.
        this(ejbc, HOME_ID, null, clusterHash);
    }

    /**
     * Entity IDs accept any key object, including null.
     */
    protected DefaultEjbID(MOPEjbComponent ejbc, Object pk, int clusterHash) {
        this(ejbc, ENTITY_ID, pk, clusterHash);
    }

    protected DefaultEjbID(MOPEjbComponent ejbc, long pk, int clusterHash) {
        // The long key is boxed; computeHashCode and the encoder later cast it back to Long.
        this(ejbc, SESSION_ID, new Long(pk), clusterHash);
    }

    //----------------------------------------------------------------------------
    // EjbID Implementation.
    //----------------------------------------------------------------------------

    /**
     * Sets the associated component. If its qualified name differs from the
     * current component name, the cached byte representation is dropped and
     * the hash code is recomputed.
     */
    protected void setEjbComponent(MOPEjbComponent ejbc) {
        ejbComponent = ejbc;
        String newName = ejbc.getQualifiedName();
        if (!newName.equals(componentName)) {
            componentName = newName;
            byteRepresentation = null; // out of date now..
            hashCode = computeHashCode();
        }
    }

    public Object getPrimaryKey() {
        return primaryKey;
    }

    public MOPEjbComponent getEjbComponent() {
        return ejbComponent;
    }

    public String getComponentName() {
        return componentName;
    }

    public boolean isHomeID() {
        if (kind == HOME_ID) {
            return true;
        } else {
            return false;
        }
    }

    public String toString() {
        return "EjbID: componentName=" + getComponentName()
                + ", kind=" + (isHomeID() ? "HOME" : "INSTANCE")
                + ", pk=" + getPrimaryKey()
                + ", clusterHash=" + clusterHash;
    }

    public int getClusterHash() {
        return clusterHash;
    }

    public void setClusterHash(int hash) {
        // Comparing first keeps the cached bytes when the value is unchanged.
        if (clusterHash != hash) {
            clusterHash = hash;
            byteRepresentation = null;
        }
    }

    //----------------------------------------------------------------------------
    // Object Overrides.
    //----------------------------------------------------------------------------

    /**
     * Returns the precomputed hash-code of this EjbID: the hashcode of the
     * component name, XOR'ed with the hashcode (or int value) of the primary
     * key when there is one.
     */
    public int hashCode() {
        return hashCode;
    }

    private int computeHashCode() {
        switch (kind) {
            case HOME_ID:
                return getComponentName().hashCode();
            case SESSION_ID:
                // Example: a name hashing to 100 with key 5 gives 100 ^ 5 = 97; intValue keeps
                // only the low 32 bits of the long.
                return getComponentName().hashCode()
                        ^ ((Long) getPrimaryKey()).intValue();
            case ENTITY_ID:
                // A null entity key contributes 0, so it hashes like a home ID of the same
                // component; the kind check in equals still tells them apart.
                return getComponentName().hashCode()
                        ^ (getPrimaryKey() == null ? 0 : getPrimaryKey().hashCode());
            default:
                throw new IllegalStateException(); // cannot happen
        }
    }

    /**
     * Two EjbIDs are considered equal if they have the same component name
     * AND their primary keys are also equal.
     */
    public boolean equals(Object o) {
        if (o instanceof DefaultEjbID) {
            DefaultEjbID that = (DefaultEjbID) o;
            // The cheap checks on kind, stored hash code and name run before any key comparison.
            if (this.kind != that.kind) {
                return false;
            }
            if (this.hashCode != that.hashCode) {
                return false;
            }
            if (!this.getComponentName().equals(that.getComponentName())) {
                return false;
            }
            // When both sides have cached bytes, equality is decided from those bytes instead of
            // from the key objects.
            if ((this.byteRepresentation != null)
                    && (that.byteRepresentation != null)) {
                // A length difference means the names or keys differ, so no bytes need to be
                // compared.
                if (this.byteRepresentation.length
                        != that.byteRepresentation.length) {
                    return false;
                }
                // The first nine bytes are skipped. In the home and session layouts these are the
                // kind byte, the hash code and the cluster hash, so there the cluster hash does
                // not affect equality.
                for (int i = (1 + 8); i < this.byteRepresentation.length; i++) {
                    if (this.byteRepresentation[i] != that.byteRepresentation[i]) {
                        return false;
                    }
                }
                return true; // considered equal
            } else {
                // Reached when either side lacks cached bytes, so one encoded ID and one freshly
                // built ID are compared by their keys.
                Object pk1 = this.getPrimaryKey();
                Object pk2 = that.getPrimaryKey();
                if (pk1 == pk2) {
                    return true; // they are both null or references to the same object!
                }
                if ((pk1 == null) || (pk2 == null)) {
                    return false;
                }
                // actually delegate the call to 'equals' on the actual primary keys...
                return pk1.equals(pk2);
            }
        } else {
            return false;
        }
    }

    //----------------------------------------------------------------------------
    // Binary Representation
    //----------------------------------------------------------------------------

    public byte[] toByteArray() {
        try {
            return toByteArray0();
        } catch (IOException x) {
            log.error("IOException in EjbID", x);
            return null;
        }
    }

    /**
     * When a cached array exists, that same array is returned, so callers must not modify it.
     */
    public byte[] toByteArray0() throws IOException {
        if (byteRepresentation != null) {
            return byteRepresentation;
        }

        ByteArrayOutputStream barrOut = new ByteArrayOutputStream();
        DataOutput dataOut;
        ObjectOutputStream objectOut;
        // The kind byte goes straight to barrOut before any wrapper is created. DataOutputStream
        // does not buffer, so the later writes follow it in order.
        barrOut.write(kind);
        switch (kind) {
            case HOME_ID:
                // Home layout: kind, hash code, cluster hash, then the name.
                dataOut = new DataOutputStream(barrOut); // wrapping OK here...
                dataOut.writeInt(hashCode());
                dataOut.writeInt(clusterHash);
                dataOut.writeUTF(getComponentName());
                break;
            case SESSION_ID:
                dataOut = new DataOutputStream(barrOut); // wrapping OK here...
                dataOut.writeInt(hashCode());
                dataOut.writeInt(clusterHash);
                dataOut.writeUTF(getComponentName());
                // Session layout adds the key as a fixed eight-byte long after the name.
                dataOut.writeLong(((Long) getPrimaryKey()).longValue());
                break;
            case ENTITY_ID:
                Object pk = getPrimaryKey();
                Class pk_class = (pk == null) ? null : pk.getClass();
                // The key's exact class picks the layout; a null key gives a null class and its
                // own tag.
                if (pk_class == String.class) {
                    barrOut.write(STRING_PK);
                    dataOut = new DataOutputStream(barrOut); // wrapping OK here...
                    dataOut.writeInt(hashCode());
                    dataOut.writeInt(clusterHash);
                    dataOut.writeUTF(getComponentName());
                    dataOut.writeUTF((String) pk);
                } else if (pk_class == Long.class) {
                    barrOut.write(LONG_PK);
                    dataOut = new DataOutputStream(barrOut); // wrapping OK here...
                    dataOut.writeInt(hashCode());
                    dataOut.writeInt(clusterHash);
                    dataOut.writeUTF(getComponentName());
                    dataOut.writeLong(((Long) pk).longValue());
                } else if (pk_class == Integer.class) {
                    barrOut.write(INTEGER_PK);
                    dataOut = new DataOutputStream(barrOut); // wrapping OK here...
                    dataOut.writeInt(hashCode());
                    dataOut.writeInt(clusterHash);
                    dataOut.writeUTF(getComponentName());
                    dataOut.writeInt(((Integer) pk).intValue());
                } else if (pk_class == null) {
                    // A null key writes only the header fields, with no key bytes.
                    barrOut.write(NULL_PK);
                    dataOut = new DataOutputStream(barrOut); // wrapping OK here...
                    dataOut.writeInt(hashCode());
                    dataOut.writeInt(clusterHash);
                    dataOut.writeUTF(getComponentName());
                } else {
                    // other kinds of primary keys can be of arbitrary format:
                    barrOut.write(OBJECT_PK);
                    // Any other key must be serializable for writeObject to succeed. It is read
                    // back by EjbIDObjectInputStream using the caller's class loader.
                    dataOut = new DataOutputStream(barrOut);
                    dataOut.writeInt(hashCode());
                    dataOut.writeInt(clusterHash);
                    dataOut.writeUTF(getComponentName());
                    objectOut = new ObjectOutputStream((DataOutputStream) dataOut);
                    objectOut.writeObject(pk);
                }
                break;
            default:
                break;
        }
        // Caching here is what lets equals compare bytes; the cache stays valid until the name or
        // cluster hash changes.
        byteRepresentation = barrOut.toByteArray();
        return byteRepresentation;
    }

    /**
     * Reads the fields back in the order toByteArray0 wrote them. The stored hash code is trusted
     * rather than recomputed, and the result has no component until setEjbComponent. An unknown
     * kind or tag raises IllegalStateException, and truncated input raises the stream's
     * end-of-file exception.
     */
    public static DefaultEjbID fromByteArray(byte[] binaryRepresentation, ClassLoader classloader) throws Exception {
        DefaultEjbID result = null;
        ByteArrayInputStream barrIn = new ByteArrayInputStream(binaryRepresentation);
        // An empty array makes read() return -1, which casts to byte -1, matches no kind and ends
        // in IllegalStateException.
        byte kind = (byte) barrIn.read();
        DataInput dataIn;
        ObjectInputStream objectIn;
        Object pk = null;
        String componentName;
        int hashCode;
        int clusterHash;
        switch (kind) {
            case HOME_ID:
                dataIn = new DataInputStream(barrIn); // wrapping OK here..
                hashCode = dataIn.readInt();
                clusterHash = dataIn.readInt();
                componentName = ((DataInputStream) dataIn).readUTF();
                break;
            case SESSION_ID:
                dataIn = new DataInputStream(barrIn); // wrapping OK here..
                hashCode = dataIn.readInt();
                clusterHash = dataIn.readInt();
                componentName = dataIn.readUTF();
                pk = new Long(dataIn.readLong()); // size is constant: 8 bytes.
                break;
            case ENTITY_ID:
                // Masking turns end of input (-1) into 255, which matches no tag and reaches the
                // default case.
                int tag = barrIn.read() & 0xff;
                switch (tag) {
                    case OBJECT_PK:
                        dataIn = new DataInputStream(barrIn); // wrapping OK here..
                        hashCode = dataIn.readInt();
                        clusterHash = dataIn.readInt();
                        componentName = dataIn.readUTF();
                        // The class loader is needed only here; a null loader makes
                        // EjbIDObjectInputStream throw IllegalArgumentException.
                        objectIn = new EjbIDObjectInputStream((DataInputStream) dataIn, classloader);
                        pk = objectIn.readObject();
                        break;
                    case STRING_PK:
                        dataIn = new DataInputStream(barrIn); // wrapping OK here..
                        hashCode = dataIn.readInt();
                        clusterHash = dataIn.readInt();
                        componentName = dataIn.readUTF();
                        pk = dataIn.readUTF();
                        break;
                    case LONG_PK:
                        dataIn = new DataInputStream(barrIn); // wrapping OK here..
                        hashCode = dataIn.readInt();
                        clusterHash = dataIn.readInt();
                        componentName = dataIn.readUTF();
                        pk = new Long(dataIn.readLong());
                        break;
                    case INTEGER_PK:
                        dataIn = new DataInputStream(barrIn); // wrapping OK here..
                        hashCode = dataIn.readInt();
                        clusterHash = dataIn.readInt();
                        componentName = dataIn.readUTF();
                        pk = new Integer(dataIn.readInt());
                        break;
                    case NULL_PK:
                        dataIn = new DataInputStream(barrIn); // wrapping OK here..
                        hashCode = dataIn.readInt();
                        clusterHash = dataIn.readInt();
                        componentName = dataIn.readUTF();
                        pk = null;
                        break;
                    default:
                        throw new IllegalStateException("wrong sub-tag for EjbID: " + (tag & 0xff));
                } // end switch tag..
                break;
            default:
                throw new IllegalStateException();
        }
        // Because the input array becomes the cache, toByteArray0 later returns exactly these
        // bytes.
        result = new DefaultEjbID(componentName, kind, pk,
                hashCode, clusterHash, binaryRepresentation);

        return result;
    }

    /**
     * Resolves the classes of deserialized keys through a given loader instead of
     * ObjectInputStream's own choice.
     */
    static class EjbIDObjectInputStream extends ObjectInputStream {

        protected ClassLoader classLoader;

        public EjbIDObjectInputStream(InputStream is, ClassLoader cl) throws IOException {
            // super reads the stream header first, so the null check runs only after that read
            // succeeds.
            super(is);
            if (cl == null) {
                throw new IllegalArgumentException("classloader arg was null");
            }
            classLoader = cl;
        }

        protected java.lang.Class resolveClass(ObjectStreamClass v)
                throws IOException, ClassNotFoundException {
            // Passing false loads the class without running its static initializers.
            return Class.forName(v.getName(), false, classLoader);
        }
    }
}
