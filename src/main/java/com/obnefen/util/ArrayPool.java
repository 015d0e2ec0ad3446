package com.obnefen.util;

/**
 * Maintains a pool of byte vector of different size to be allocated
 * and reused. Implemented to avoid frequent GC to reclaim the
 * byte vector.
 */
public class ArrayPool {

        /**
         * Bucket sizes. release matches an array to a pool only when its length equals one of
         * these exactly.
         */
        static final int VALUE1K  = 1024;
        static final int VALUE2K  = 2048;
        static final int VALUE4K  = 4096;
        static final int VALUE8K  = 8192;
        static final int VALUE16K = 16384;
        static final int VALUE32K = 32768;


    /* Pool for large arrays */
    static ObjectPool pool32Kbytes = new ObjectPool () {
        protected Object newInstance() {
            return new byte[VALUE32K];
        }

        public String toString() {
            return "byte[32k]";
        }
    };

    static ObjectPool pool16Kbytes = new ObjectPool () {
        protected Object newInstance() {
            return new byte[VALUE16K];
        }

        public String toString() {
            return "byte[16k]";
        }
    };

    static ObjectPool pool8Kbytes = new ObjectPool () {
        protected Object newInstance() {
            return new byte[VALUE8K];
        }

        public String toString() {
            return "byte[8k]";
        }
    };

    static ObjectPool pool4Kbytes = new ObjectPool () {
        protected Object newInstance() {
            return new byte[VALUE4K];
        }

        public String toString() {
            return "byte[4k]";
        }
    };

    static ObjectPool pool2Kbytes = new ObjectPool () {
        protected Object newInstance() {
            return new byte[VALUE2K];
        }

        public String toString() {
            return "byte[2k]";
        }
    };

    static ObjectPool pool1Kbytes = new ObjectPool () {
        protected Object newInstance() {
            return new byte[VALUE1K];
        }

        public String toString() {
            return "byte[1k]";
        }
    };

    /**
     * Requests a byte vector from the pool. If the
     * requested size is larger than 32k, the 
     * requested vector is not allocated from the pool but from the
     * normal heap.
     * @see #release.
     */
    public static byte[] allocByteArray (int size, Object owner) {

        /* choose the right bucket */
        if (size > VALUE2K) {

            // Size picks the smallest bucket not below it, and the array may be longer than asked
            // for, so callers must track their own size rather than use length. E.g. 5000 gets an
            // 8k array, exactly 1024 stays in the 1k pool, and zero or negative sizes also get a
            // 1k array.
            if (size > VALUE8K) {

                // Above 32k a fresh array of exactly size is returned. release never pools it,
                // because no bucket matches its length.
                if (size > VALUE32K) {

                    /* allocate outside pool */
                    return new byte[size];

                } else if (size > VALUE16K) {

                    // The owner is handed on to the pool's allocate.
                    return (byte[]) pool32Kbytes.allocate (owner);

                } else {

                    return (byte[]) pool16Kbytes.allocate (owner);

                }

            } else if (size > VALUE4K) {

                return (byte[]) pool8Kbytes.allocate (owner);

            } else {

                return (byte[]) pool4Kbytes.allocate (owner);

            }

        } else if (size > VALUE1K) {

            return (byte[]) pool2Kbytes.allocate (owner);

        } else {

            return (byte[]) pool1Kbytes.allocate (owner);
        }
    }

    /**
     * Same bucket choice as the owner variant, e.g. 20000 falls in the 32k pool, but allocate is
     * called without an owner.
     */
    public static byte[] allocByteArray (int size) {

        /* choose the right bucket */
        if (size > VALUE2K) {

            if (size > VALUE8K) {

                if (size > VALUE32K) {

                    /* allocate outside pool */
                    return new byte[size];

                } else if (size > VALUE16K) {

                    return (byte[])pool32Kbytes.allocate ();

                } else {

                    return (byte[])pool16Kbytes.allocate ();

                }

            } else if (size > VALUE4K) {

                return (byte[])pool8Kbytes.allocate ();

            } else {

                return (byte[])pool4Kbytes.allocate ();

            }

        } else if (size > VALUE1K) {

            return (byte[])pool2Kbytes.allocate ();

        } else {

            return (byte[])pool1Kbytes.allocate ();
        }
    }

    /**
     * Releases the byte vector to the pool. Vectors which size doesn't
     * match any of the pre-defined buckets (1k, 2k, 4k, 8k, 16k, 32k)
     * are not returned to the pool, but subject to GC.
     */
    public static void release (byte[] data) {

        // A null array is ignored.
        if (data == null) {
            return;
        }

        // Any array whose length is exactly a bucket size joins that pool, even one not obtained
        // from it. Other lengths are left to the garbage collector.
        switch (data.length) {

        case VALUE1K:
            pool1Kbytes.release (data);
            return;

        case VALUE2K:
            pool2Kbytes.release (data);
            return;

        case VALUE4K:
            pool4Kbytes.release (data);
            return;

        case VALUE8K:
            pool8Kbytes.release (data);
            return;

        case VALUE16K:
            pool16Kbytes.release (data);
            return;

        case VALUE32K:
            pool32Kbytes.release (data);
            return;
        }
    }

    /*
     * Char array pool
     */

    /* Pool for large arrays */
    static ObjectPool pool8Kchars = new ObjectPool () {
        protected Object newInstance() {
            return new char[VALUE8K];
        }

        public String toString() {
            return "char[8k]";
        }
    };

    static ObjectPool pool4Kchars = new ObjectPool () {
        protected Object newInstance() {
            return new char[VALUE4K];
        }

        public String toString() {
            return "char[4k]";
        }
    };

    static ObjectPool pool2Kchars = new ObjectPool () {
        protected Object newInstance() {
            return new char[VALUE2K];
        }

        public String toString() {
            return "char[2k]";
        }
    };

    static ObjectPool pool1Kchars = new ObjectPool () {
        protected Object newInstance() {
            return new char[VALUE1K];
        }

        public String toString() {
            return "char[1k]";
        }
    };

    /**
     * Requests a char vector from the pool. If the
     * requested size is larger than 8k, the 
     * requested vector is not allocated from the pool but from the
     * normal heap.
     * @see #release.
     */
    public static char[] allocCharArray (int size, Object owner) {

        /* choose the right bucket */
        if (size > VALUE2K) {

            // Char pools stop at 8k, so anything above, e.g. 9000, is a fresh array of exactly
            // that size.
            if (size > VALUE8K) {

                /* allocate outside pool */
                return new char[size];
            }  else if (size > VALUE4K) {

                return (char[]) pool8Kchars.allocate (owner);

            } else {

                return (char[]) pool4Kchars.allocate (owner);

            }

        } else if (size > VALUE1K) {

            return (char[]) pool2Kchars.allocate (owner);

        } else {

            return (char[]) pool1Kchars.allocate (owner);
        }
    }

    /**
     * Requests a char vector from the pool. If the
     * requested size is larger than 8k, the 
     * requested vector is not allocated from the pool but from the
     * normal heap.
     * @see #release.
     */
    public static char[] allocCharArray (int size) {

        /* choose the right bucket */
        if (size > VALUE2K) {

            if (size > VALUE8K) {

                /* allocate outside pool */
                return new char[size];
            }  else if (size > VALUE4K) {

                return (char[])pool8Kchars.allocate ();

            } else {

                return (char[])pool4Kchars.allocate ();

            }

        } else if (size > VALUE1K) {

            return (char[])pool2Kchars.allocate ();

        } else {

            return (char[])pool1Kchars.allocate ();
        }
    }

    /**
     * Releases the char vector to the pool. Vectors which size doesn't
     * match any of the pre-defined buckets (1k, 2k, 4k, 8k)
     * are not returned to the pool, but subject to GC.
     */
    public static void release (char[] data) {

        if (data == null) {
            return;
        }

        // Only 1k, 2k, 4k and 8k lengths are pooled. A 16k char array is left to the garbage
        // collector even though a 16k byte bucket exists.
        switch (data.length) {

        case VALUE1K:
            pool1Kchars.release (data);
            return;

        case VALUE2K:
            pool2Kchars.release (data);
            return;

        case VALUE4K:
            pool4Kchars.release (data);
            return;

        case VALUE8K:
            pool8Kchars.release (data);
            return;
        }
    }
}
