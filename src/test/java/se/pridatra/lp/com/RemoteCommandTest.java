package se.pridatra.lp.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import se.pridatra.lightpilot.Settings;
import se.pridatra.lp.util.StreamStringCodec;

/**
 * The layouts of the server's commands (each type reads its own fields), and the type 1 commands that leave the report
 * interval as it is.
 */
public class RemoteCommandTest {

	@Test
	public void eachTypeReadsItsOwnFields() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Type 4 without a first pair: the second pair follows the null at once.
		out.write(4);
		out.write(0);
		StreamStringCodec.writeShortString(out, "Call us for help.");
		StreamStringCodec.writeShortString(out, "Support");
		StreamStringCodec.writeByteString(out, null);
		StreamStringCodec.writeByteString(out, "5550199");
		StreamStringCodec.writeByteString(out, "Call");
		// Type 2 brings the services page's version and address into the settings.
		out.write(2);
		out.write(0);
		out.writeShort(7);
		StreamStringCodec.writeShortString(out, "A new services page.");
		StreamStringCodec.writeShortString(out, "Services");
		StreamStringCodec.writeShortString(out, "http://services.example/");
		// An unknown type is only its two header bytes; type 3 only a text.
		out.write(9);
		out.write(0);
		out.write(3);
		out.write(0);
		StreamStringCodec.writeShortString(out, "Welcome.");

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		StreamStringCodec codec = new StreamStringCodec(false);
		RemoteCommand call = new RemoteCommand(in, codec);
		assertEquals("Support", call.argument);
		assertNull(call.firstPair);
		assertEquals("5550199", call.secondPair[0]);
		assertEquals("Call", call.secondPair[1]);
		RemoteCommand page = new RemoteCommand(in, codec);
		assertEquals("A new services page.", page.command);
		assertEquals(7, Settings.tileWidth);
		assertEquals("http://services.example/", Settings.serverQuery);
		RemoteCommand unknown = new RemoteCommand(in, codec);
		assertEquals(9, unknown.type);
		assertNull(unknown.command);
		RemoteCommand welcome = new RemoteCommand(in, codec);
		assertEquals("Welcome.", welcome.command);
		assertEquals(-1, in.read());
	}

	/** An interval that is no number, and the commands without an effect here, leave the report interval. */
	@Test
	public void unreadableIntervalIsIgnored() {
		new RemoteCommand(null, "reportPos|45").execute();
		new RemoteCommand(null, "reportPos|soon").execute();
		new RemoteCommand(null, "reportOnePos").execute();
		assertEquals(45000L, Settings.deadline);
	}
}
