package dk.allavan.corba.core;

/**
 * Ids for SYSTEM_ID POAs: the generator's creation time followed by a counter, so ids never repeat
 * within a POA, nor across runs, which persistent POAs need and transient ones rely on to reject
 * references from an earlier run.
 */
class SystemIDGenerator extends ObjectIDGenerator
{
    private final long stamp = System.currentTimeMillis();
    private int counter;

    SystemIDGenerator(boolean persistent)
    {
    }

    synchronized byte[] create()
    {
        byte[] id = new byte[12];
        long v = stamp;
        for (int i = 7; i >= 0; i--, v >>>= 8)
            id[i] = (byte) v;
        int c = counter++;
        for (int i = 11; i >= 8; i--, c >>>= 8)
            id[i] = (byte) c;
        return id;
    }

    /**
     * Any id is taken; create_reference_with_id on a SYSTEM_ID POA is the caller's risk.
     */
    void validate(byte[] oid)
    {
    }
}
