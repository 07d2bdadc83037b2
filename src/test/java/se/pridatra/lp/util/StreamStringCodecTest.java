package se.pridatra.lp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import se.pridatra.lp.com.Request;

/** The strings of the server protocol: short and byte length prefixes, null, limits, a reused buffer. */
public class StreamStringCodecTest {

	private static String repeat(char c, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(c);
		}
		return sb.toString();
	}

	@Test
	public void stringsSurviveTheWireWithNullLimitsAndOneBuffer() throws IOException {
		String longText = repeat('x', 300);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		StreamStringCodec.writeShortString(out, null);
		StreamStringCodec.writeShortString(out, longText);
		StreamStringCodec.writeShortString(out, "Kl\u00f6ver");
		StreamStringCodec.writeByteString(out, null);
		StreamStringCodec.writeByteString(out, "");
		StreamStringCodec.writeByteString(out, longText);
		StreamStringCodec.writeByteString(out, "\u00e5");
		byte[] wire = bytes.toByteArray();
		// Lengths count UTF-8 bytes; null is -1 (short) and 255 (byte); byte strings stop at 127 bytes.
		assertEquals(2 + (2 + 300) + (2 + 7) + 1 + 1 + (1 + 127) + (1 + 2), wire.length);
		assertEquals(-1, wire[0]);
		assertEquals(-1, wire[2 + 302 + 9]);

		int before = Request.bytesRead;
		StreamStringCodec codec = new StreamStringCodec(true);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire));
		assertNull(codec.readShortString(in));
		assertEquals(longText, codec.readShortString(in));
		assertEquals("Kl\u00f6ver", codec.readShortString(in));
		assertNull(codec.readByteString(in));
		assertEquals("", codec.readByteString(in));
		assertEquals(repeat('x', 127), codec.readByteString(in));
		assertEquals("\u00e5", codec.readByteString(in));
		assertEquals(-1, in.read());
		// The answer's byte counter counts every byte read.
		assertEquals(wire.length, Request.bytesRead - before);

		// The other constructor reads Latin-1 and counts nothing.
		in = new DataInputStream(new ByteArrayInputStream(new byte[] {0, 2, (byte) 0xe5, 'x'}));
		assertEquals("\u00e5x", new StreamStringCodec(false, false).readShortString(in));
		assertEquals(wire.length, Request.bytesRead - before);
	}
}
