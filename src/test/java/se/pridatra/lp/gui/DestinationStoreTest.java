/*
 * Favourites are written through one DestinationStore and read back through a fresh one that loads
 * record 3 of the running program, so each assertion checks what the stored record carries, not
 * the objects in memory. The second test replaces record 3 with hand-built bytes, first an older
 * version-5 layout and then a broken one, and loads each. Both tests share that one record, and
 * each writes what it reads, so their order does not matter.
 */
package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.MidletRunner;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.PlaceEntry2;

/** The favourites record (record 3): what one store saves, another loads; older and broken records. */
public class DestinationStoreTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		// the record store of a running program
		MidletRunner.startWithKey();
	}

	/**
	 * Every place gets the same micro-degree location, so lookups go by name.
	 */
	static PlaceEntry2 place(String name, String folder) {
		PlaceEntry2 p = new PlaceEntry2((byte) 3, name, null, new GeoPoint(-3390360, 1842070));
		p.folder = folder;
		return p;
	}

	/**
	 * Linear scan by name; the first match wins on duplicates, and null means absent.
	 */
	static PlaceEntry2 find(DestinationStore store, String name) {
		for (int i = 0; i < store.size(); i++) {
			if (name.equals(store.itemAt(i).getName())) {
				return store.itemAt(i);
			}
		}
		return null;
	}

	@Test
	public void recordKeepsFavouritesReceivedRecentsAndDeletions() throws Exception {
		// There is no explicit save call: add, removeDestination and addRecent are expected to
		// reach the record themselves.
		DestinationStore store = new DestinationStore();
		PlaceEntry2 office = place("Office", "Work");
		office.extras = "+27215550101;+27215550102";
		office.url = "http://127.0.0.1/office";
		office.snippet = "Second floor";
		office.details = new Address();
		office.details.key = "zaf";
		office.details.street = "Dock Road";
		office.details.number = "12";
		office.details.area = "Cape Town";
		store.add(office);
		PlaceEntry2 gift = place("Gift", "@@received");
		store.add(gift);
		gift.read = false;
		PlaceEntry2 gone = place("Gone", null);
		store.add(gone);
		gone.visible = true;
		store.removeDestination(gone);
		store.addRecent(place("Searched", null));

		DestinationStore loaded = new DestinationStore();
		loaded.load();
		// Two places: Office and Gift. Gone was removed, and Searched goes to the recent list
		// instead.
		assertEquals(2, loaded.size());
		PlaceEntry2 o = find(loaded, "Office");
		// The entries are created with kind 3, but a saved favourite comes back as 4, a received
		// one as 6 and a recent one as 5.
		assertEquals(4, o.kind);
		assertEquals(office.sourceId, o.sourceId);
		assertEquals(office.time, o.time);
		assertEquals("Work", o.folder);
		assertEquals("+27215550101;+27215550102", o.extras);
		assertEquals("http://127.0.0.1/office", o.url);
		assertEquals("Second floor", o.snippet);
		assertEquals("Dock Road", o.details.street);
		assertEquals("12", o.details.number);
		assertEquals("zaf", o.details.key);
		assertEquals(-3390360, o.location.getLatMicro());
		assertEquals(1842070, o.location.getLonMicro());
		// a received place stays received and unread
		PlaceEntry2 g = find(loaded, "Gift");
		assertEquals(6, g.kind);
		assertFalse(g.read);
		// The one pending entry is the unread received Gift.
		assertEquals(1, loaded.pendingCount);
		// the recent place
		assertEquals(1, loaded.recent.size());
		PlaceEntry2 r = (PlaceEntry2) loaded.recent.elementAt(0);
		assertEquals("Searched", r.getName());
		assertEquals(5, r.kind);
		assertEquals(0, r.sourceId);
		// the deletion is still to be sent with the next sync
		assertNull(find(loaded, "Gone"));
		Vector changed = loaded.collectVisible();
		boolean deletion = false;
		for (int i = 0; i < changed.size(); i++) {
			PlaceEntry2 c = (PlaceEntry2) changed.elementAt(i);
			deletion |= "Gone".equals(c.getName()) && c.shared;
		}
		assertTrue(deletion);
		// ids go on after the last one given
		PlaceEntry2 next = place("Next", null);
		loaded.add(next);
		// Gone was added last, so the next id follows its id even though Gone was removed.
		assertEquals(gone.sourceId + 1, next.sourceId);
	}

	@Test
	public void olderAndBrokenRecords() throws Exception {
		// version 5: no serial and no folder, strings in ISO-8859-1
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The four-character version tag comes first, ahead of the header fields.
		out.write("DIS5".getBytes("ISO-8859-1"));
		out.writeBoolean(false);
		out.writeInt(2);
		out.writeShort(1);
		out.writeInt(1); // sourceId
		out.writeInt(1000); // time
		out.writeBoolean(false); // shared
		out.writeBoolean(true); // visible
		out.writeBoolean(true); // read
		// Each name is prefixed with a one-byte length; "é" is one byte in ISO-8859-1, so "Café
		// Kloof" gives 10.
		byte[] name = "Caf\u00e9 Kloof".getBytes("ISO-8859-1");
		out.writeByte(name.length);
		out.write(name);
		out.writeByte(0); // flags
		out.writeByte(255); // no phone numbers
		out.writeByte(255); // no web address
		out.writeShort(-1); // no note
		out.writeBoolean(false); // no address
		out.writeInt(-3392490);
		out.writeInt(1842410);
		// This overwrites the record the other test saved.
		Lightpilot.saveRecord(3, bytes.toByteArray(), true);
		DestinationStore store = new DestinationStore();
		store.load();
		assertEquals(1, store.size());
		PlaceEntry2 p = store.itemAt(0);
		assertEquals("Caf\u00e9 Kloof", p.getName());
		assertEquals(4, p.kind);
		assertNull(p.folder);
		assertNotNull(p.location);
		// The stored ints come back unchanged as micro-degrees.
		assertEquals(-3392490, p.location.getLatMicro());

		// a broken record gives an empty list
		Lightpilot.saveRecord(3, "DIS8 broken".getBytes("ISO-8859-1"), true);
		store = new DestinationStore();
		store.load();
		// A record that cannot be parsed loads as an empty list rather than throwing.
		assertEquals(0, store.size());
	}
}
