/*
 * Decodes CORBA value types from the CDR stream `in`, following the GIOP value encoding: a tag, an
 * optional codebase, optional repository ids, optional chunking, and null or indirection markers.
 * Each `readValue` overload wraps a `CreationStrategy` and calls `read`. `read` handles null and
 * indirection tags; otherwise `initHeader` parses the header and opens the first chunk, the
 * strategy builds the instance, and `skipChunk` consumes what is left of the value. All of them
 * move the shared `buf.pos`, the live `chunkState`, and two tables keyed by header position that
 * later indirections resolve against. `currentHeader` links a running value factory's callback to
 * `readValue(Serializable)`.
 */
package dk.allavan.corba.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.rmi.CORBA.ValueHandler;

import org.apache.log4j.Category;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CustomMarshal;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.StringHolder;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.IndirectionException;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.SendingContext.CodeBase;

class ValueReader {
	static Category log;
	private static final String[] EMPTY_STRING_ARRAY = new String[] {
	};
	/**
	 * Fetched lazily from the stream's sending-context runtime by the first RMI value, then reused
	 * for codebase lookups.
	 */
	private CodeBase remoteCodeBase;
	private ValueHandler valueHandler;
	private InputStream in;
	private ORB orb;
	private ByteBuffer buf;
	/**
	 * Maps header position to the decoded instance. An instance is entered before its state is
	 * unmarshalled, so a self-reference inside it resolves to the same object.
	 */
	private Map instanceTable;
	/**
	 * Every parsed header by position, so an indirection to a value with no instance yet can be
	 * re-read from its `dataPos`.
	 */
	private Map headerTable;
	/**
	 * Chunk state at the current read position; `readIndirection` snapshots and restores it around
	 * a re-read.
	 */
	private Chunk chunkState = new Chunk();
	private Header currentHeader;

	static {
		log = Category.getInstance(ValueReader.class);
	}

	/**
	 * `nestingLevel` counts the chunked values still open, and `chunkStart`/`chunkSize` bound the
	 * data of the current chunk. A `chunkStart` of 0 marks that no chunk is open, which
	 * `skipChunk` and `checkChunk` both test.
	 */
	private static class Chunk {
		boolean isChunked;

		int nestingLevel;

		int chunkStart;

		int chunkSize;

		Chunk() {
		}

		Chunk(Chunk c) {
			copyFrom(c);
		}

		void copyFrom(Chunk c) {
			isChunked = c.isChunked;
			nestingLevel = c.nestingLevel;
			chunkStart = c.chunkStart;
			chunkSize = c.chunkSize;
		}
	}

	private static class Header {
		int tag;

		int headerPos;

		int dataPos;

		String[] ids = EMPTY_STRING_ARRAY;

		String codebase;

		/**
		 * Chunk state as it stood at this header, kept so an indirection can resume decoding with
		 * the same state.
		 */
		Chunk state = new Chunk();

		Header prev;

		Header() {
		}

		/**
		 * Repository ids beginning with "RMI:" are handed to the ValueHandler instead of to
		 * factories. An empty id array gives false.
		 */
		boolean isRMIValue() {
			if ( (ids != null) && (ids.length > 0) &&
				ids[0].startsWith("RMI:")) {
				return true;
			}
			return false;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer("Header ");
			sb.append("tag=");
			sb.append(Integer.toHexString(tag));
			sb.append("; ");
			sb.append("hpos=");
			sb.append(headerPos);
			sb.append("; ");
			sb.append("dpos=");
			sb.append(dataPos);
			sb.append("; ");
			if (ids != null) {
				for (int i = 0; i < ids.length; i++) {
					sb.append("id[" + i + "]=" + ids[i]);
					sb.append("; ");
				}
			}
			return sb.toString();
		}
	}

	/**
	 * Uses `clz` as given. Otherwise it loads the class named by the repository id from the
	 * header's codebase, or from the stream's codebase. If that finds nothing and no codebase
	 * exists, it asks the remote CodeBase for one and loads again. The header position goes to
	 * `ValueHandler.readValue` so the handler can match indirections.
	 */
	Serializable readRMIValue(Header h, Class clz, String repid) {
		if (valueHandler == null)
			valueHandler = javax.rmi.CORBA.Util.createValueHandler();
		if (repid == null) {
			repid = h.ids[0];
			if (repid == null)
				throw new MARSHAL("missing repository id");
		}
		String className = Util.idToClass(repid);
		String codebase = h.codebase;
		if (clz == null) {
			if (codebase == null)
				codebase = in.__getCodeBase();
			try {
				clz =
					javax.rmi.CORBA.Util.loadClass(className,
						codebase,
						Util.getContextClassLoader());
			} catch (ClassNotFoundException ex) {
				// With no codebase, a failed load is not final: `clz` stays null and the remote
				// lookup below gets its turn.
				if ( (codebase == null) || (codebase.length() == 0))
					;
				else
					throw new MARSHAL("class " + className +
						" not found (cannot load from " + codebase + ")");
			}
		}
		if (remoteCodeBase == null)
			remoteCodeBase = in.__getSendingContextRuntime();
		if (clz == null) {
			// A SystemException from the remote lookup leaves `codebase` null, which ends in the
			// MARSHAL just below.
			if ( (codebase == null) && (remoteCodeBase != null))
				try {
					codebase = remoteCodeBase.implementation(repid);
				} catch (SystemException ex) {
				}
			if (codebase == null)
				throw new MARSHAL("class " + className +
					" not found (no codebase provided)");
			try {
				clz =
					javax.rmi.CORBA.Util.loadClass(className,
						codebase,
						Util.getContextClassLoader());
			} catch (ClassNotFoundException ex) {
				throw new MARSHAL("class " + className +
					" not found (cannot load from codebase)");
			}
		}
		return valueHandler.readValue(in,
			h.headerPos,
			clz,
			repid,
			remoteCodeBase);
	}

	/**
	 * Each `readValue` overload chooses how the instance is produced once the header is parsed.
	 * `readIndirection` reuses the same strategy when it must rebuild a referenced value.
	 */
	private abstract class CreationStrategy {
		abstract Serializable create(Header h);

		protected void __checkHeader(Header h) {
			// a value header tag must be at least 0x7fffff00 and not an indirection
			if (	(h.tag < 0x7fffff00) ||
				(h.tag == -1))
				orb.__fatal("bad header values");
			}
	}

	private class BoxCreationStrategy extends CreationStrategy {
		BoxedValueHelper helper;

		BoxCreationStrategy(BoxedValueHelper helper) {
			this.helper = helper;
		}

		/**
		 * The helper reads the boxed content. A null result is rejected with MARSHAL, so
		 * `instanceTable` never holds null.
		 */
		Serializable create(Header h) {
			__checkHeader(h);

			Serializable result = helper.read_value(in);

			if (result != null) {
				addInstance(h, result);
				return result;
			} else
				throw new MARSHAL("BoxedValueHelper::read_value " +
					helper +
					" return null");
		}
	}

	private class ClassCreationStrategy extends CreationStrategy {
		Class clz;

		ClassCreationStrategy(Class clz) {
			this.clz = clz;
		}

		/**
		 * RMI values go through `readRMIValue`. Any other class must implement StreamableValue or
		 * CustomMarshal. It is instantiated through its no-arg constructor and registered before
		 * unmarshalling, so cycles resolve. On a SystemException it is removed again, so no
		 * half-read object stays in the table.
		 */
		Serializable create(Header h) {
			__checkHeader(h);
			Serializable result = null;
			try {
				if (h.isRMIValue()) {
					// XXX first id is most derived- is this OK
					result = readRMIValue(h, clz, h.ids[0]);
					addInstance(h, result);
				} else {
					if (!StreamableValue.class.isAssignableFrom(clz)) {
						if (!CustomMarshal.class.isAssignableFrom(clz))
							throw new MARSHAL("ValueType is not " +
								"either StreamableValue or CustomMarshal");
					}
					result = (Serializable) clz.newInstance();
					addInstance(h, result);
					try {
						unmarshalValue(result);
					} catch (SystemException ex) {
						removeInstance(h);
						throw ex;
					}
				}
			} catch (ClassCastException ex) {
			} catch (IllegalAccessException ex) {
			} catch (InstantiationException ex) {
			}

			// Cast and reflection failures leave `result` null and reach this MARSHAL.
			if (result != null)
				return result;
			throw new MARSHAL("cannot read value " + clz.getName());
		}
	}

	private class ValueFactoryCreationStrategy extends CreationStrategy {
		private String id;

		ValueFactoryCreationStrategy(String id) {
			this.id = id;
		}

		/**
		 * Tries the header's ids in order, and the first id with a registered factory wins and is
		 * stored in the holder. If none matched and an expected id was given, that id is looked up
		 * and recorded even when it has no factory.
		 */
		private ValueFactory getFactory(Header h, StringHolder id) {
			ValueFactory vf = null;
			if (orb != null) {
				if (h.ids.length > 0) {
					for (int i = 0; i < h.ids.length; ++i) {
						vf = orb.lookup_value_factory(h.ids[i]);
						if (vf != null) {
							id.value = h.ids[i];
							break;
						}
					}
				}
				if ( (this.id != null) && (id.value == null)) {
					vf = orb.lookup_value_factory(this.id);
					id.value = this.id;
				}
			}
			return vf;
		}

		/**
		 * The helper class name is the class derived from the id plus "Helper". A missing class
		 * logs and returns null. A class that cannot be instantiated or cast to BoxedValueHelper
		 * raises MARSHAL.
		 */
		BoxedValueHelper getHelper(String id) {
			String helperClassName = Util.idToClass(id) + "Helper";
			Class helperClass = null;
			try {
				helperClass = Util.classForName(helperClassName);
			} catch (ClassNotFoundException ex) {
			}
			if (helperClass != null) {
				try {
					return (BoxedValueHelper) helperClass.newInstance();
				} catch (Exception ex) {
					throw new MARSHAL("invalid helper class for " + id);
				}
			} else {
				log.error("failed to get helper");
				return null;
			}
		}

		Serializable create(Header h) {
			__checkHeader(h);
			StringHolder string = new StringHolder();
			return create(h, string);
		}

		/**
		 * Tries, in order: the RMI path, then a value factory, then a boxed helper for the first
		 * header id, then one for the expected id, and otherwise raises MARSHAL.
		 */
		Serializable create(Header h, StringHolder id) {
			BoxedValueHelper helper = null;
			if (h.isRMIValue()) {
				Serializable result = readRMIValue(h, null, h.ids[0]);
				addInstance(h, result);
				return result;
			} else {
				ValueFactory vf = getFactory(h, id);
				if (vf != null) {
					try {
						// Pushing `h` lets the factory call back `readValue(Serializable)` against
						// this header. The finally pops it even on failure, so nested factories
						// restore the outer header.
						h.prev = currentHeader;
						currentHeader = h;
						return vf.read_value(in);
					} finally {
						currentHeader = h.prev;
					}
				} else {
					if (h.ids.length > 0) {
						helper = getHelper(h.ids[0]);
						if (helper != null)
							id.value = h.ids[0];
					}
					if ( (helper == null) && (this.id != null)) {
						helper = getHelper(this.id);
						if (helper != null)
							id.value = this.id;
					}
					if (helper != null) {
						Serializable result = helper.read_value(in);
						addInstance(h, result);
						return result;
					} else
						throw new MARSHAL("no value factory for " +
							(h.ids.length >
								0 ? h.ids[0] : "<unknown>"));
				}
			}
		}
	}

	private void addHeader(Header h) {
		headerTable.put(new Integer(h.headerPos), h);
	}

	private void addInstance(Header h, Serializable o) {
		instanceTable.put(new Integer(h.headerPos), o);
	}

	private void removeInstance(Header h) {
		instanceTable.remove(new Integer(h.headerPos));
	}

	/**
	 * A codebase or repository id may itself be an indirection to an earlier string, so each read
	 * is bracketed by `beginIndirected`/`endIndirected`. `dataPos` marks where the value's state
	 * begins.
	 */
	private void readHeader(Header h) {
		if ( (h.tag == 0) || (h.tag == -1))
			orb.__fatal("bad tag 0x" + Integer.toHexString(h.tag));

		// bit 0x8: chunked encoding
		if ( (h.tag & 8) == 8)
			h.state.isChunked = true;

		// bit 0x1: codebase URL present
		if ( (h.tag & 1) == 1) {
			int save = beginIndirected();
			h.codebase = in.read_string();
			endIndirected(save);
		}

		// bits 0x6: 0x6 = list of repository ids, 0x2 = single repository id
		if ( (h.tag & 6) != 0)
			if ( (h.tag & 6) == 6) {
				int save = beginIndirected();
				int len = in.read_long();

				// Each id needs at least 4 bytes (a length or an indirection tag), so 40 bytes
				// remaining allow at most 10 ids. A larger or negative count cannot be valid and
				// is rejected before allocating.
				if ( (len < 0) || (len > (buf.limit() - buf.pos) / 4))
					throw new MARSHAL("invalid repository id count " + len);
				h.ids = new String[len];
				for (int i = 0; i < len; ++i) {
					int ssave = beginIndirected();

					h.ids[i] = in.read_string();
					endIndirected(ssave);
				}
				endIndirected(save);
			} else
				if ( (h.tag & 6) == 2) {
					h.ids = new String[1];

					int save = beginIndirected();

					h.ids[0] = in.read_string();
					endIndirected(save);
				}
		h.dataPos = buf.pos;
		addHeader(h);
	}

	/**
	 * Peeks one long. If it is not -1, rewinds and returns -1, meaning "read inline". Otherwise
	 * the offset is relative to the offset field itself and must point back before the tag.
	 * Example: tag at 100, offset field at 104, pos 108 after reading, offset -40 → jumps to 64
	 * and returns 108 to resume at.
	 */
	int beginIndirected() {
		int tag;
		int save = buf.pos;

		tag = in.read_long();
		if (tag != -1) {
			buf.pos = save;
			return -1;
		} else {
			int off = in.read_long();
			if (off >= -4)
				throw new MARSHAL("indirection out of range");
			save = buf.pos;
			buf.pos = (buf.pos - 4) + off;
			if (buf.pos < 0)
				throw new MARSHAL("indirection out of range");
			return save;
		}

	}

	/**
	 * -1 means no jump was made, so the position stays where the inline read ended.
	 */
	void endIndirected(int save) {
		if (save != -1)
			buf.pos = save;
	}

	ValueReader(ORB orb, InputStream in) {
		this.orb = orb;
		this.in = in;
		this.buf = in.buf;
		instanceTable = new HashMap();
		headerTable = new HashMap();
	}

	/**
	 * The long decides the case. From 0 up to just below 0x7fffff00 it is a chunk length, and the
	 * data starts here. A negative value is an end tag: it is rewound for `skipChunk` and treated
	 * as a zero-length chunk. Anything else is a nested value header: it is rewound, and
	 * `chunkStart` 0 marks that no chunk is open.
	 */
	private void readChunk(Chunk state) {
		int size;
		int oldpos = buf.pos;

		size = in.__read_long(true);
		if ( (size >= 0) && (size < 0x7fffff00)) {
			state.chunkStart = buf.pos;
			state.chunkSize = size;
                        if(log.isDebugEnabled())
			    log.debug("read chunk @ " + buf.pos +
				      " size=" + size +
				      " end@" + (buf.pos + size));
		} else
			if (size < 0) {
				buf.pos -= 4;
				state.chunkStart = buf.pos;
				state.chunkSize = 0;
                                if(log.isDebugEnabled())
				    log.debug("read chunk @ " + buf.pos +
					      " size=" + 0 +
					      " end@(" + buf.pos + ")");
			} else {
				buf.pos -= 4;
				state.chunkStart = 0;
				state.chunkSize = 0;
                                if(log.isDebugEnabled())
				    log.debug("end of top-level value @ " +
					      buf.pos + "; oldpos=" + oldpos +
					      "; tag=" + Integer.toHexString(size));
			}
	}

	/**
	 * The tag has already been read, so the header starts 4 bytes back. The header inherits the
	 * current chunk state, `readHeader` may switch chunking on, and the result becomes current. A
	 * chunked value then reads its first chunk length and adds one nesting level.
	 */
	private void initHeader(Header h) {
		if ( (h.tag == 0) || (h.tag == -1))
			orb.__fatal("bad header tag");
		h.headerPos = buf.pos - 4;

		h.state.copyFrom(chunkState);
		readHeader(h);
		chunkState.copyFrom(h.state);

		if (chunkState.isChunked) {
			readChunk(chunkState);

			++chunkState.nestingLevel;
		}

                if (log.isDebugEnabled())
			log.debug("initHeader " + h);
	}

	/**
	 * Skips the unread rest of the current chunk. It then consumes chunk lengths and nested value
	 * headers until an end tag closes this level or an outer one. An end tag -n closes level n and
	 * every level inside it.
	 */
	private void skipChunk() {
		int level;

		if (!chunkState.isChunked)
			return;
		if (chunkState.chunkStart >	0) {
                        if (log.isDebugEnabled())
			    log.debug("skipping rest of chunk, from " +
			    	buf.pos + " => " +
			    	(chunkState.chunkStart + chunkState.chunkSize));
			buf.pos = chunkState.chunkStart;
			in.__skip(chunkState.chunkSize);
		}
		chunkState.chunkStart = 0;
		chunkState.chunkSize = 0;
		level = chunkState.nestingLevel;

		int tag = in.__read_long(true);
                if (log.isDebugEnabled()) {
			log.debug("chunk end tag=" +
				Integer.toHexString(tag) +
				"(" + tag + ") level=" + chunkState.nestingLevel);
                }
		// Keeps going while the tag is a chunk length or value header, or an end tag for a level
		// deeper than this value's.
		while (	(tag >= 0) ||
			( (tag < 0) && (tag < -chunkState.nestingLevel))) {
			if (tag >= 0x7fffff00) {
				if ( (tag & 8) == 0) {
					log.warn("chunk ending with non-chunked value! 0x" +
						Integer.toHexString(tag));
					break;
				}
                                if (log.isDebugEnabled())
                             	       log.debug("skipping nested");
			           // value chunk header, skip it
				++level;
				Header hh = new Header();

				hh.tag = tag;
				hh.headerPos = buf.pos - 4;
				hh.state.nestingLevel = level;
				readHeader(hh);
			} else
				if (tag >= 0) {
                                        if (log.isDebugEnabled())
						log.debug("skipping " +
							tag + " bytes");
					in.__skip(tag);
				} else // tag < 0:

					if (tag < -level) {
						log.warn("chunk at nesting level " +
							chunkState.nestingLevel +
							" ending with " + tag);
					if (log.isDebugEnabled())
						log.debug("out one level");
					break;
				} else
					level = -tag - 1;

			// Stops at the buffer limit instead of reading past it.
			if (	(buf.pos + 4) >
				buf.limit())
				return;
			in.__align(4);
			if ( (buf.pos + 4) > buf.limit())
				return;
			tag = in.__read_long(true);
                        if (log.isDebugEnabled()) {
				log.debug("next chunk end tag=" +
					Integer.toHexString(tag) +
					"(" + tag + ") level=" + chunkState.nestingLevel);
                        }
		}

		// An end tag that also closes enclosing levels is rewound. Example: level 3, tag -2 is
		// pushed back, level becomes 2, `readChunk` sees the negative tag again, and the outer
		// `skipChunk` consumes it.
		if (tag > -chunkState.nestingLevel) {
			buf.pos -= 4;
		}
		--chunkState.nestingLevel;
		if (chunkState.nestingLevel == 0)
			chunkState.isChunked = false;
		else
			readChunk(chunkState);
	}

	/**
	 * Once the position reaches the chunk end, the next chunk header is read. A position beyond
	 * the end means a read crossed the boundary.
	 */
	void checkChunk() {
		if (!chunkState.isChunked)
			return;
		if (chunkState.chunkStart > 0) {
			int chunkEnd = chunkState.chunkStart +
				chunkState.chunkSize;

			if (chunkEnd == buf.pos) {
				readChunk(chunkState);
			} else if (	(chunkEnd != 0) &&
				(chunkEnd < buf.pos)) {
				log.error("past end of chunk! pos=" +
					buf.pos + "; chunkEnd=" + chunkEnd);
				throw new INTERNAL("missed end of chunk");
			}
		}
	}

	/**
	 * Same check, then caps `max` at the bytes left in the chunk. Example: chunk end 120, pos 100,
	 * max 64 → 20. An unchunked stream returns `max` unchanged.
	 */
	int checkChunk(int max) {
		if (!chunkState.isChunked)
			return max;
		if (chunkState.chunkStart > 0) {
			int chunkEnd = chunkState.chunkStart +
				chunkState.chunkSize;

			if (chunkEnd == buf.pos) {
				readChunk(chunkState);
			} else if (	(chunkEnd != 0) &&
				(chunkEnd < buf.pos)) {
				log.error("past end of chunk! pos=" +
					buf.pos + "; chunkEnd=" + chunkEnd);
				throw new INTERNAL("missed end of chunk");
			}
		}
		int chunkEnd = chunkState.chunkStart +
			chunkState.chunkSize;

		return Math.min(chunkEnd - buf.pos, max);
	}

	Serializable readValue() {
		ValueFactoryCreationStrategy strategy =
			new ValueFactoryCreationStrategy(null);

		return read(strategy);
	}

	Serializable readValue(Class clz) {
		ClassCreationStrategy strategy = new ClassCreationStrategy(clz);

		return read(strategy);
	}

	Serializable readValue(String repositoryID) {
		ValueFactoryCreationStrategy strategy =
			new ValueFactoryCreationStrategy(repositoryID);

		return read(strategy);
	}

	Serializable readValue(BoxedValueHelper helper) {
		BoxCreationStrategy strategy = new BoxCreationStrategy(helper);

		return read(strategy);
	}

	/**
	 * Callback for value factories: registers the object under the header now being read, then
	 * unmarshals it. Outside a factory there is no header, hence BAD_INV_ORDER.
	 */
	void readValue(Serializable object) {
		Header h;

		if (currentHeader == null)
			throw new BAD_INV_ORDER("read_value not called from ValueFactory");
		h = currentHeader;
		addInstance(h, object);
		try {
			unmarshalValue(object);
		} catch (SystemException ex) {
			removeInstance(h);
			throw ex;
		}
	}

	private void unmarshalValue(Serializable value) {
		if (value instanceof StreamableValue)
			((StreamableValue) value)._read(in);
		else if (value instanceof CustomMarshal)
			((CustomMarshal) value).unmarshal(in);
		else
			throw new MARSHAL("value must be StreamableValue or CustomMarshal");
	}

	/**
	 * The offset is relative to its own field. If the target is already instantiated, that
	 * instance is returned. A 0 at the target means a null value. RMI headers raise
	 * IndirectionException for the ValueHandler to resolve. Any other value is rebuilt from
	 * `dataPos` under its saved chunk state, and both position and chunk state are restored
	 * afterwards.
	 */
	private Serializable readIndirection(CreationStrategy strategy) {
		Serializable result;

		int off = in.read_long();
		int pos = (buf.pos - 4) + off;

		// Rounds up to a 4-byte boundary so it matches the keys `headerPos` stored, e.g. 101 →
		// 104.
		pos = align(pos, 4);
		Integer posKey = new Integer(pos);
		result = (Serializable) instanceTable.get(posKey);
		if (result != null)
			return result;
		else {
			int save = buf.pos;

			buf.pos = pos;
			try {
				if (in.__read_long(true) == 0)
					return null;
			} finally {
				buf.pos = save;
			}
		}
		Header hh = (Header) headerTable.get(posKey);
		if (hh == null) {
			throw new MARSHAL("cannot instantiate indirection @ " + pos);
		} else if (hh.isRMIValue()) {
			throw new IndirectionException(hh.headerPos);
		}
		{
			int save = buf.pos;

			buf.pos = hh.dataPos;
			Chunk saveState = new Chunk(chunkState);

			chunkState.copyFrom(hh.state);
			if (chunkState.isChunked)
				readChunk(chunkState);
			try {
				result = strategy.create(hh);
			} finally {
				buf.pos = save;
				chunkState.copyFrom(saveState);
			}
		}

		return result;
	}

	/**
	 * `mask+align` equals `mask|align` only when no bits overlap, i.e. for a power of two: align 8
	 * gives 15 both ways, align 6 gives 11 against 7.
	 */
	private int align(int value, int align) {
		int mask = align - 1;
		if ( (mask + align) != (mask | align))
			throw new INTERNAL("align is not power of two");
		return (value + mask) & ~mask;
	}

	/**
	 * Tag 0 is null, -1 is an indirection, and other tags below 0x7fffff00 are illegal. After
	 * creation, `skipChunk` leaves the stream positioned past this value's end tag.
	 */
	private Serializable read(CreationStrategy strategy) {
		Serializable result;
		Header h = new Header();

		h.tag = in.read_long();

                if (log.isDebugEnabled())
			log.debug("readValue @ " + (buf.pos - 4) + " tag=" +
				Integer.toHexString(h.tag));
		if (h.tag == 0)
			return null;
		else if (h.tag == -1) {
			result = readIndirection(strategy);
                        if (log.isDebugEnabled())
				log.debug("end of value @ " + buf.pos + " " +
					h);
			return result;
		} else if (h.tag < 0x7fffff00)
			throw new MARSHAL("illegal value tag 0x" +
				Integer.toHexString(h.tag));

		initHeader(h);

		chunkDebug("before create");
		result = strategy.create(h);
		chunkDebug("after create");
		skipChunk();
		chunkDebug("after skip");
		return result;
	}

	private void chunkDebug(String msg) {
		if (log.isDebugEnabled()) {
			if (chunkState.isChunked)
				log.debug(msg + " @" + buf.pos + ": CHUNK" +
					"; start=" + chunkState.chunkStart +
					"; end=" +
					(	chunkState.chunkStart +
					chunkState.chunkSize) +
					"; level=" + chunkState.nestingLevel);

			else
				log.debug(msg + " @" + buf.pos + ": NO CHUNK");
		}
	}
}
