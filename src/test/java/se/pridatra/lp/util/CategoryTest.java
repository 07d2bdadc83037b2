package se.pridatra.lp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The directories (countries) the address, place and person searches offer: as the server sends them, as the
 * settings keep them, and the recent lists the pickers show.
 */
public class CategoryTest {

	/** Symbols: no icons, one symbol (the person search form). Directories: zaf (with it) and a child of it, a hidden one. */
	static byte[] reply() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeInt(7);
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		DataOutputStream sym = new DataOutputStream(s);
		sym.write(0);
		sym.write(1);
		sym.writeShort(1);
		sym.writeInt(-1);
		sym.writeInt(-1);
		for (String t : new String[] {"Where", "City", "Name", "Who"}) {
			StreamStringCodec.writeByteString(sym, t);
		}
		sym.writeBoolean(true);
		sym.writeByte(-1);
		sym.writeByte(-1);
		out.writeInt(s.size());
		out.write(s.toByteArray());
		out.writeShort(3);
		out.writeShort(2);
		directory(out, "zaf", "South Africa", 1, 0, "Gardens");
		directory(out, "cpt", "Cape Town", 1 | 0x20, -1, null);
		directory(out, "old", "Old directory", 1 | 2, -1, null);
		return b.toByteArray();
	}

	static void directory(DataOutputStream out, String key, String name, int flags, int symbol, String recent) throws IOException {
		StreamStringCodec.writeByteString(out, key);
		StreamStringCodec.writeByteString(out, name);
		out.write(flags);
		out.writeByte(symbol);
		out.writeByte(-1);
		out.write(recent == null ? 0 : 1);
		if (recent != null) {
			StreamStringCodec.writeByteString(out, recent);
		}
	}

	static void load(byte[] data) throws IOException {
		Category.load(new DataInputStream(new ByteArrayInputStream(data)), new StreamStringCodec(false));
	}

	static String[] keys(Category[] list) {
		String[] keys = new String[list.length];
		for (int i = 0; i < list.length; i++) {
			keys[i] = list[i].key;
		}
		return keys;
	}

	@Test
	public void serverListAndSettingsRoundTrip() throws IOException {
		load(reply());
		// Both kept in the settings and read back at the next start, unchanged.
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		Category.save(new DataOutputStream(saved));
		load(saved.toByteArray());

		assertEquals(7, Category.version);
		assertArrayEquals(new String[] {"zaf", "cpt", "old"}, keys(Category.getAll()));
		assertArrayEquals(new String[] {"zaf", "cpt"}, keys(Category.visible));
		Category zaf = Category.findByKey("zaf");
		assertSame(zaf, Category.findByKey("cpt").parent);
		assertNull(zaf.parent);
		assertEquals("Gardens", zaf.subItems.elementAt(0));
		// Only zaf has the person form: the person search offers it and nothing else.
		assertEquals(1, Category.getLinked(true).size());
		assertEquals("Who", ((Category) Category.getLinked(true).elementAt(0)).primaryLink.hint);
		assertEquals(0, Category.getLinked(false).size());
		assertEquals(true, Category.hasPrimaryLinks);
		assertEquals(false, Category.hasSecondaryLinks);
	}

	@Test
	public void recentAreasAndDirectories() throws IOException {
		load(reply());
		Category zaf = Category.findByKey("zaf");
		// The area of a place shown goes first in its directory's list; a repeat moves up, whatever its case.
		Category.addRecentSubItem("Sea Point", "zaf");
		Category.addRecentSubItem("gardens", "zaf");
		assertEquals("[gardens, Sea Point]", zaf.subItems.toString());
		for (int i = 0; i < 20; i++) {
			Category.addRecentSubItem("Area " + i, "zaf");
		}
		assertEquals(Category.maxHistory - 1, zaf.subItems.size());
		assertEquals("Area 19", zaf.subItems.elementAt(0));
		Category.addRecentSubItem("Nowhere", "xyz");

		// The directories chosen last, newest first, at most maxFavorites.
		Category.history.removeAllElements();
		for (int i = 0; i < 7; i++) {
			Category.addHistory("d" + i);
		}
		Category.addHistory("D3");
		assertEquals("[D3, d6, d5, d4, d2]", Category.history.toString());
	}
}
