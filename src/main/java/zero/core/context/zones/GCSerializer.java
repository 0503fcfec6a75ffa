/*
 * Turns persisted zone values into bytes and back with Java object streams. Stream failures are
 * wrapped in unchecked exceptions, so callers of a zone need no checked handling.
 */
package zero.core.context.zones;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Values of a persisted zone as bytes, by Java serialization.
 */
public class GCSerializer {

    public byte[] serialize(Object value) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The value and everything it references must be Serializable; otherwise
            // NotSerializableException, an IOException, becomes IllegalArgumentException.
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot serialize " + value, e);
        }
        // The bytes are read only after try-with-resources has closed the stream, because closing
        // flushes the stream's buffered block data into the array.
        return bytes.toByteArray();
    }

    public Object deserialize(byte[] data) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            // ClassNotFoundException arises when the stored object's class is not on this
            // classpath.
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot deserialize a stored value", e);
        }
    }
}
