package com.obtaria.jserver;

import com.obtaria.jwave.ServerDataID;
import com.obtaria.jwave.Viewable;
import com.obtaria.util.ArrayUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;

/**
 *	A Value is a typed data item that can be read from and written to a stream.
 */

public class Value {
	// Value Types
	public static final int RESERVED = 0; // Any value can be RESERVED

	// WAVE data types
	public static final int WAVE_BYTE = 1; // expects/returns Byte
	public static final int WAVE_INTEGER = 2; // expects/returns Short
	public static final int WAVE_LONG = 3; // expects/returns Integer
	public static final int WAVE_FLOAT = 4; // expects/returns Float
	public static final int WAVE_DOUBLE = 5; // expects/returns Double
	public static final int WAVE_STRING = 7; // expects/returns String
	// for WAVE data, scalars and arrays are written differently. Object
	// will be a scalar if:
	// ((BYTE) ||(SHORT) || (INTEGER) || (FLOAT) || (DOUBLE) || (String))
	// and otherwise an array of them

	// Other data types
	public static final int BOOLEAN = 17; // expects/returns Boolean
	public static final int VIEW = 33; // returns Viewable
	public static final int STRING = 49; // expects/returns String
	public static final int FILENAME = 50; // expects/returns String
	public static final int URL = 51; // expects/returns String
	public static final int DATA_ID = 65; // expects/returns ServerDataID
	public static final int PASSWORD = 241; // expects/returns String

	// Catch-all type
	public static final int BYTE_STREAM = 0xFF; // expects/returns byte[]

	private int type_;
	private Object data_;

	/**
	 * Construct a Value for client use. The type of the provided object is used
	 * to determine Value type.
	 */
	public Value(Object data) {
		initialize(data, guessType(data));
	}

	/** Construct a Value using specific data and specific value type */

	public Value(Object data, int type) {
		initialize(data, type);
	}

	/** Read a string from the data input stream */

	public static String readString(DataInputStream dis) throws IOException {
		short len;
		char[] buf;

		len = dis.readShort();
		if (len == 0)
			dis.skipBytes(2); // skip the 2 byte null
		else {
			buf = new char[len];
			for (int i = 0; i < len; ++i) {
				buf[i] = dis.readChar();
			}
			dis.skipBytes(2); // skip the 2 byte null
			return new String(buf);
		}
		return "";
	}

	/** Write a string to the data output stream */

	public static void writeString(String src, DataOutputStream dos)
			throws IOException {

		dos.writeShort((short) src.length());
		dos.writeChars(src);
		dos.writeChar(0);
		// The number of bytes written here must stay equal to
		// getStringSize (2*src.length() + 4).
	}

	/**
	 * Write this Value's data out to the output stream.
	 * 
	 * @param os
	 *            the output stream to write the data on
	 */

	void write(OutputStream os) throws IOException {
		DataOutputStream dos;

		if (os instanceof DataOutputStream)
			dos = (DataOutputStream) os;
		else
			dos = new DataOutputStream(os);
		int type = getType();

		dos.writeByte(type);
		dos.writeInt(getSize());
		writeData(type, getData(), dos);
	}

	/**
	 * Return the number of bytes required to write the given data as a Value
	 * of the given type to a data output stream.
	 */

	public static int getSize(Object data, int type) {
		int len = -1;

		switch (type) {
		case DATA_ID:
			ServerDataID id = (ServerDataID) data;
			len = getStringSize(id.getDomain()) + getStringSize(id.getName());
			break;

		// pick up string types
		case STRING:
		case FILENAME:
		case URL:
		case PASSWORD:
			len = getStringSize((String) data);
			break;

		// pick up BOOLEAN and viewable
		case BOOLEAN:
		case VIEW:
			len = getTypeSize(type);
			break;

		// see if WAVE data is an array or scalar
		case WAVE_BYTE:
		case WAVE_INTEGER:
		case WAVE_LONG:
		case WAVE_FLOAT:
		case WAVE_DOUBLE:
		case WAVE_STRING:
			len = 1; // bytes to specify dimensionality
			if (!data.getClass().isArray()) {
				// special case: a single string is a scalar object, but
				// since Strings are written differently, it has to be
				// explicitly checked.
				if (type == WAVE_STRING) {
					len += getStringSize((String) data);
				} else {
					len += getTypeSize(type);
				}
			} else {
				// this is an array
				int[] dims = ArrayUtils.getArrayDimensions(data);
				len += (4 * dims.length); // bytes to specify dim sizes
				int numElements = 1; // for total elements
				for (int i = 0; i < dims.length; ++i) {
					numElements *= dims[i];
				}

				/*
				 * An array of strings is the problem case: strings vary in
				 * length, so each element's size has to be added up.
				 */

				if (type == WAVE_STRING) {
					Object dataarr;
					if (dims.length > 1) {
						dataarr = ArrayUtils.getAsOneDimArray(data);
					} else {
						dataarr = data;
					}

					for (int k = 0; k < Array.getLength(dataarr); ++k) {
						len += getStringSize((String) Array.get(dataarr, k));
					}

				} else {
					len += (numElements * (getTypeSize(type)));
				}
			}
			break;

		case BYTE_STREAM:
			len = ((byte[]) data).length;
			break;

		default:
			len = -1; // size unknown
		}
		return len;
	}

	public int getSize() {
		return getSize(getData(), getType());
	}

	/**
	 * Returns the total size of the value - the size of the data and the size
	 * of the header (length and type) written out by the write method.
	 * 
	 */

	public int getTotalSize() {
		return getSize() + 5;
	}

	/** Return this Value's type */

	public int getType() {
		return type_;
	}

	/** Return this Value's data */

	public Object getData() {
		return data_;
	}

	/**
	 * Read value data from the given stream and create a new Value object
	 * representing that data.
	 */

	public static Value newValue(InputStream is) throws IOException {
		DataInputStream dis;

		if (is instanceof DataInputStream)
			dis = (DataInputStream) is;
		else
			dis = new DataInputStream(is);
		int type = dis.readUnsignedByte();
		Object data = readData(type, dis);
		return new Value(data, type);
	}

	protected void initialize(Object data, int type) {
		type_ = type;
		data_ = data;
	}

	/** Read the object being described by type from the data stream */

	protected static Object readData(int type, DataInputStream dis)
			throws IOException {
		Object ret = null;
		switch (type) {
		case DATA_ID:
			dis.readInt(); // discard dataSize
			String name = Value.readString(dis);
			String domain = Value.readString(dis);
			ret = (Object) new ServerDataID(domain, name);
			break;

		case BYTE_STREAM:
			byte[] sbuf = new byte[dis.readInt()];
			dis.readFully(sbuf);
			ret = (Object) sbuf;
			break;

		case VIEW:
			dis.readInt(); // discard dataSize
			String className = Value.readString(dis);
			try {
				Class viewClass = Class.forName(className, false,
						Value.class.getClassLoader());
				if (!StreamInitable.class.isAssignableFrom(viewClass)
						|| !Viewable.class.isAssignableFrom(viewClass)) {
					throw new IOException(
							"Class is not a stream-initializable Viewable");
				}
				StreamInitable jwi = (StreamInitable) viewClass.newInstance();
				jwi.initializeFromStream(dis);
				Viewable vwble = (Viewable) jwi;
				ret = (Object) vwble;
			} catch (Exception e) {
				throw new IOException("Error reading Viewable ("
						+ className + "):\n\t" + e);
			}
			break;

		case STRING:
		case FILENAME:
		case URL:
		case PASSWORD:
			dis.readInt(); // discard dataSize
			ret = (Object) Value.readString(dis);
			break;

		case BOOLEAN:
			dis.readInt(); // discard dataSize
			ret = (Object) new Boolean(dis.readBoolean());
			break;

		case WAVE_BYTE:
		case WAVE_INTEGER:
		case WAVE_LONG:
		case WAVE_FLOAT:
		case WAVE_DOUBLE:
		case WAVE_STRING:
			ret = readWaveData(type, dis);

			break;

		default:
			throw new IOException("Unknown data type for read: " + type);
		}
		return ret;
	}

	/**
	 * Read WAVE data from a stream
	 * 
	 * @param type
	 *            - type of data (WAVE_BYTE, WAVE_INTEGER, WAVE_LONG, etc )
	 * @param dis
	 *            - stream to read data from
	 * @return Object- WAVE data as an object of the appropriate wrapper type
	 *         (Byte, Short, Integer, etc) if the data is a scalar, otherwise
	 *         an array (byte[], short[], int[], etc, or String[]) with the
	 *         dimensions read from the stream.
	 */

	protected static Object readWaveData(int type, DataInputStream dis)
			throws IOException {
		dis.readInt(); // discard dataSize
		byte numDims = dis.readByte();

		if (numDims <= 0) {
			// scalar
			return readWaveScalar(type, dis);
		}

		int[] dims = new int[numDims];
		int numElems = 1;
		for (int i = 0; i < numDims; ++i) {
			dims[i] = dis.readInt();
			numElems *= dims[i]; // running total of how many elements in array
		}

		Object retval = null;

		// create the holding container - arrays are one-dim while we
		// read/write them, but have multiple dimensions when we're done.
		switch (type) {
		case WAVE_BYTE:
			retval = (Object) new byte[numElems];
			break;
		case WAVE_INTEGER:
			retval = (Object) new short[numElems];
			break;
		case WAVE_LONG:
			retval = (Object) new int[numElems];
			break;
		case WAVE_FLOAT:
			retval = (Object) new float[numElems];
			break;
		case WAVE_DOUBLE:
			retval = (Object) new double[numElems];
			break;
		case WAVE_STRING:
			retval = (Object) new String[numElems];
			break;
		}

		for (int i = 0; i < numElems; ++i) {
			Array.set(retval, i, readWaveScalar(type, dis)) ;
		}

		if (dims.length == 1)
			return retval;

		return ArrayUtils.getAsMultiDimArray(retval, dims);

	}

	/**
	 * Read scalar WAVE data from a stream.
	 * 
	 * @param type
	 *            - type of data (WAVE_BYTE, WAVE_INTEGER, WAVE_LONG, etc.)
	 * @param dis
	 *            - stream to read value from.
	 * @return Value of type (Byte, Short, Integer, Float, Double, String,
	 *         respectively)
	 */

	protected static Object readWaveScalar(int type, DataInputStream dis)
			throws IOException {
		Object ret = null;

		switch (type) {
		case WAVE_BYTE:
			ret = (Object) new Byte(dis.readByte());
			break;
		case WAVE_INTEGER:
			ret = (Object) new Short(dis.readShort());
			break;
		case WAVE_LONG:
			ret = (Object) new Integer(dis.readInt());
			break;
		case WAVE_FLOAT:
			ret = (Object) new Float(dis.readFloat());
			break;
		case WAVE_DOUBLE:
			ret = (Object) new Double(dis.readDouble());
			break;
		case WAVE_STRING:
			ret = Value.readString(dis);
			break;
		default:
			throw new IOException("Unknown WAVE data type for read: " + type);
		}
		return ret;
	}

	/**
	 * Write data out to a stream.
	 * 
	 * @param type
	 *            - Type of data to write out. _needs_ to be mapped to Java
	 *            type.
	 * @param data
	 *            an Object to write out that is the Java primitive
	 *            wrapped-object equivalent.
	 * @param dos
	 *            OutputStream to write data to.
	 */

	protected static void writeData(int type, Object data, DataOutputStream dos)
			throws IOException {
		switch (type) {
		case BOOLEAN:
			dos.writeBoolean(((Boolean) data).booleanValue());
			break;
		case STRING:
		case FILENAME:
		case URL:
		case PASSWORD:
			Value.writeString((String) data, dos);
			break;
		case BYTE_STREAM:
			byte[] sbuf = (byte[]) data;
			dos.write(sbuf, 0, sbuf.length);
			break;
		case DATA_ID:
			ServerDataID id = (ServerDataID) data;
			Value.writeString(id.getDomain(), dos);
			Value.writeString(id.getName(), dos);
			break;

		case WAVE_BYTE:
		case WAVE_INTEGER:
		case WAVE_LONG:
		case WAVE_FLOAT:
		case WAVE_DOUBLE:
		case WAVE_STRING:
			Value.writeWaveData(type, data, dos);
			break;

		default:
			throw new IOException("Unknown data type for write: " + type);
		}
	}

	/**
	 * write out WAVE data to a stream.
	 * 
	 * @param type
	 *            type of the data
	 * @param data
	 *            actual data to write out
	 * @param dos
	 *            stream to write the data out to.
	 */

	protected static void writeWaveData(int type, Object data,
			DataOutputStream dos) throws IOException {
		if (!data.getClass().isArray()) {
			dos.writeByte(0); // not array - scalar
			writeWaveScalar(type, data, dos);
			return;
		}
		// data is an array
		int[] dims = ArrayUtils.getArrayDimensions(data);
		dos.writeByte((byte) dims.length);

		for (int i = 0; i < dims.length; ++i) {
			dos.writeInt(dims[i]);
		}

		Object dataarr = null;

		// make single dimension
		if (dims.length > 1) {
			dataarr = ArrayUtils.getAsOneDimArray(data);
		} else {
			dataarr = data;
		}

		for (int k = 0; k < Array.getLength(dataarr); ++k) {
			writeWaveScalar(type, Array.get(dataarr, k), dos);
		}
	}

	/**
	 * Write Wave scalar data to an output stream.
	 * 
	 * @param type
	 *            type of data
	 * @param data
	 *            data to write
	 * @param dos
	 *            stream to write the data to
	 */

	protected static void writeWaveScalar(int type, Object data,
			DataOutputStream dos) throws IOException {
		switch (type) {
		case WAVE_BYTE:
			dos.writeByte(((Byte) data).byteValue());
			break;
		case WAVE_INTEGER:
			dos.writeShort(((Short) data).shortValue());
			break;
		case WAVE_LONG:
			dos.writeInt(((Integer) data).intValue());
			break;
		case WAVE_FLOAT:
			dos.writeFloat(((Float) data).floatValue());
			break;
		case WAVE_DOUBLE:
			dos.writeDouble(((Double) data).doubleValue());
			break;
		case WAVE_STRING:
			Value.writeString((String) data, dos);
			break;
		default:
			throw new IOException("Unknown WAVE data type for write: "
					+ type);
		}
	}

	/**
	 * In an effort to make things easier on the client, these defaults are set
	 * a certain way: 'byte' is a byte, 'String' is mapped to 'string', etc. But
	 * there are some nagging little issues: WAVE_BYTE could be a byte or a
	 * byte[] object. Which is it? Defaults are usually OK, but pass an
	 * explicit type to the constructor in such cases.
	 */

	protected int guessType(Object data) {
		if (data instanceof Byte)
			return Value.WAVE_BYTE;
		if (data instanceof Short)
			return Value.WAVE_INTEGER;
		if (data instanceof Integer)
			return Value.WAVE_LONG;
		if (data instanceof Float)
			return Value.WAVE_FLOAT;
		if (data instanceof Double)
			return Value.WAVE_DOUBLE;
		if (data instanceof String)
			return Value.WAVE_STRING;
		if (data instanceof Boolean)
			return Value.BOOLEAN;
		if (data instanceof ServerDataID)
			return Value.DATA_ID;
		
		if (data.getClass().isArray()) {
			Object arrayType = ArrayUtils.getFirstElement(data);
			return guessType(arrayType);
		}
		
		return Value.RESERVED;
	}

	/**
	 * Return the number of bytes that value of specified type consumes. Return
	 * -1 if the type doesn't have a fixed length (e.g. all strings have a
	 * variable length.
	 */

	protected static int getTypeSize(int type) {
		int typeSize = -1;
		switch (type) {
		case WAVE_BYTE:
		case BOOLEAN:
			typeSize = 1;
			break;

		case WAVE_INTEGER:
			typeSize = 2;
			break;

		case WAVE_LONG:
			typeSize = 4;
			break;

		case WAVE_FLOAT:
			typeSize = 4;
			break;

		case WAVE_DOUBLE:
			typeSize = 8;
			break;

		default:
			typeSize = -1;
		}

		return typeSize;
	}

	/**
	 * Return the number of bytes taken up by the string that is written out
	 * using Value.writeString()
	 */

	protected static int getStringSize(String s) {
		// 2-byte length, 2 bytes per char, 2-byte null terminator
		return 2 * s.length() + 4;
	}
}
