import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Build step: turns the readable string table (one string a line, line N+1 = index N) into the
 * binary table that Settings.loadResource reads.
 *
 * Usage: java MakeStringTable.java &lt;input.txt&gt; &lt;output.rsrc&gt;
 *
 * Output (big-endian, DataOutputStream): short maxLen, then for each of the 728 entries a short
 * length followed by that many UTF-8 bytes. maxLen is the largest entry length, which the reader
 * uses as its buffer size.
 *
 * In the text, "\n" stands for a line break inside a string and "\\" for a backslash.
 */
public class MakeStringTable {

    /** The number of entries Settings.loadResource reads. */
    private static final int ENTRIES = 728;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            throw new IllegalArgumentException("usage: MakeStringTable <input.txt> <output.rsrc>");
        }
        List<String> lines = Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8);
        if (lines.size() != ENTRIES) {
            throw new IOException(args[0] + ": " + lines.size() + " lines, expected " + ENTRIES);
        }
        List<byte[]> entries = new ArrayList<>();
        int maxLen = 0;
        for (int i = 0; i < ENTRIES; i++) {
            byte[] bytes = unescape(lines.get(i), i).getBytes(StandardCharsets.UTF_8);
            if (bytes.length > Short.MAX_VALUE) {
                throw new IOException(args[0] + ": entry " + i + " is too long");
            }
            maxLen = Math.max(maxLen, bytes.length);
            entries.add(bytes);
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeShort(maxLen);
        for (byte[] bytes : entries) {
            out.writeShort(bytes.length);
            out.write(bytes);
        }
        out.flush();
        File target = new File(args[1]);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        try (FileOutputStream file = new FileOutputStream(target)) {
            buffer.writeTo(file);
        }
    }

    private static String unescape(String line, int index) throws IOException {
        StringBuilder sb = new StringBuilder(line.length());
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char next = (i + 1 < line.length()) ? line.charAt(i + 1) : 0;
            if (next == 'n') {
                sb.append('\n');
            } else if (next == '\\') {
                sb.append('\\');
            } else {
                throw new IOException("entry " + index + ": unknown escape in \"" + line + "\"");
            }
            i++;
        }
        return sb.toString();
    }
}
