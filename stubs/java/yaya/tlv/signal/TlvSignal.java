// Stand-in for the voice SDK maker's TLV library (it can't be had): a small working replacement.
// A signal goes over the wire as its type id (int), its body length (int) and its fields, each a
// tag (byte), a length (int) and that many bytes; read() turns those bytes back into a signal.
package yaya.tlv.signal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public abstract class TlvSignal {

	private final int type;
	private final Map<Integer, byte[]> fields = new TreeMap<Integer, byte[]>();

	protected TlvSignal(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	protected void setBytes(int tag, byte[] value) {
		if (value == null) {
			fields.remove(tag);
		} else {
			fields.put(tag, value);
		}
	}

	protected byte[] getBytes(int tag) {
		return fields.get(tag);
	}

	protected void setString(int tag, String value) {
		setBytes(tag, value == null ? null : value.getBytes(StandardCharsets.UTF_8));
	}

	protected String getString(int tag) {
		byte[] value = fields.get(tag);
		return value == null ? null : new String(value, StandardCharsets.UTF_8);
	}

	protected void setLong(int tag, long value) {
		setBytes(tag, ByteBuffer.allocate(8).putLong(value).array());
	}

	protected long getLong(int tag) {
		byte[] value = fields.get(tag);
		return value == null ? 0 : ByteBuffer.wrap(value).getLong();
	}

	public byte[] encode() {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		try {
			for (Map.Entry<Integer, byte[]> field : fields.entrySet()) {
				out.writeByte(field.getKey());
				out.writeInt(field.getValue().length);
				out.write(field.getValue());
			}
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			DataOutputStream head = new DataOutputStream(frame);
			head.writeInt(type);
			head.writeInt(body.size());
			body.writeTo(frame);
			return frame.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void write(OutputStream out) throws IOException {
		byte[] frame = encode();
		synchronized (out) {
			out.write(frame);
			out.flush();
		}
	}

	/** Reads one signal; kinds gives the class, with a public no-argument constructor, of each known type id. */
	public static TlvSignal read(DataInputStream in, Map<Integer, Class<? extends TlvSignal>> kinds)
			throws IOException {
		int type = in.readInt();
		int length = in.readInt();
		if (length < 0) {
			throw new IOException("bad length " + length);
		}
		byte[] body = new byte[length];
		in.readFully(body);
		Class<? extends TlvSignal> kind = kinds.get(type);
		if (kind == null) {
			throw new IOException("unknown signal type " + type);
		}
		TlvSignal signal;
		try {
			signal = kind.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IOException("cannot make signal type " + type, e);
		}
		ByteBuffer fields = ByteBuffer.wrap(body);
		while (fields.hasRemaining()) {
			int tag = fields.get() & 0xff;
			int size = fields.getInt();
			if (size < 0 || size > fields.remaining()) {
				throw new IOException("bad field " + tag);
			}
			byte[] value = new byte[size];
			fields.get(value);
			signal.fields.put(tag, value);
		}
		return signal;
	}
}
