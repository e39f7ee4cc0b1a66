// Stand-in for Minecraft's NbtIo (class_2507): writes and reads a compound as a gzip-compressed file in the NBT binary format.
package net.minecraft;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class class_2507 {
    private class_2507() {}

    /** writeCompressed */
    public static void method_30614(class_2487 compound, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(path)))) {
            out.writeByte(10);
            out.writeUTF("");
            write(out, compound);
        }
    }

    /** readCompressed */
    public static class_2487 method_30613(Path path, class_2505 tracker) throws IOException {
        // The size tracker is ignored and nothing limits bytes or depth, unlike Minecraft's
        // reader, which checks each tag against the tracker.
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(path)))) {
            if (in.readByte() != 10) throw new IOException("Root tag must be a named compound tag");
            in.readUTF();
            return (class_2487) read(in, 10);
        }
    }

    private static byte type(Object value) {
        if (value instanceof Integer) return 3;
        if (value instanceof Double) return 6;
        if (value instanceof String) return 8;
        return ((class_2520) value).method_10711();
    }

    /**
     * Only int, double, string, list and compound values can be written; any other value throws
     * IOException.
     */
    private static void write(DataOutput out, Object value) throws IOException {
        if (value instanceof Integer i) out.writeInt(i);
        else if (value instanceof Double d) out.writeDouble(d);
        else if (value instanceof String s) out.writeUTF(s);
        else if (value instanceof class_2499 list) {
            out.writeByte(list.isEmpty() ? 0 : list.get(0).method_10711());
            out.writeInt(list.size());
            for (class_2520 e : list) write(out, e);
        } else if (value instanceof class_2487 compound) {
            for (Map.Entry<String, Object> entry : compound.values.entrySet()) {
                out.writeByte(type(entry.getValue()));
                out.writeUTF(entry.getKey());
                write(out, entry.getValue());
            }
            out.writeByte(0);
        } else throw new IOException("Unknown NBT value " + value);
    }

    /**
     * Only tag types 3, 6, 8, 9 and 10 are read and any other type throws, whereas Minecraft's
     * NbtIo reads every NBT tag type.
     */
    private static Object read(DataInput in, int type) throws IOException {
        switch (type) {
            case 3: return in.readInt();
            case 6: return in.readDouble();
            case 8: return in.readUTF();
            case 9: {
                byte elementType = in.readByte();
                class_2499 list = new class_2499();
                for (int n = in.readInt(); n > 0; n--) list.add((class_2520) read(in, elementType));
                return list;
            }
            case 10: {
                class_2487 compound = new class_2487();
                for (byte t; (t = in.readByte()) != 0; ) {
                    String key = in.readUTF();
                    compound.values.put(key, read(in, t));
                }
                return compound;
            }
            default: throw new IOException("Unsupported NBT tag type " + type);
        }
    }
}
