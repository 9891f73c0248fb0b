/*
 * Holds a class-file attribute whose body is a single two-byte index. write emits the name index,
 * the length and then the index, all big-endian. read consumes only the index, so the stream must
 * already be past the header that the constructor received.
 */
package weblogic.utils.lang;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WLSourceFile
    extends WLAttribute {
    short sourcefile_index;

    WLSourceFile(short attribute_name_index, int attribute_length) {
        this.attribute_name_index = attribute_name_index;
        this.attribute_length = attribute_length;
    }

    public void write(OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeShort(attribute_name_index);
        dos.writeInt(attribute_length);
        dos.writeShort(sourcefile_index);
    }

    public WLAttribute read(InputStream is) throws IOException {
        DataInputStream dis = new DataInputStream(is);
        // Only the two-byte body is read here, and returning this lets a caller construct and fill
        // the attribute in one expression.
        sourcefile_index = dis.readShort();
        return this;
    }

}
