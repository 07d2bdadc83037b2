package se.pridatra.lp.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import navserver.NavServer;
import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.MidletRunner;
import se.pridatra.lightpilot.Settings;

/** Commands of type 1 in a server answer are carried out at once: a report interval, then shutdown. */
public class RemoteControlTest {

	@Test
	public void theServerSetsTheReportIntervalAndShutsTheProgramDown() throws Exception {
		MidletRunner.prepare();
		NavServer.queueCommand("reportPos|30", null);
		NavServer.queueCommand("updateExtraPoi", null);
		NavServer.queueCommand("shutdown", null);
		MidletRunner.storeKey(false);
		MidletRunner.start();
		// The start-up request (29) brings them.
		MidletRunner.waitFor(() -> Lightpilot.destroyed, 15000);
		assertEquals(30000L, Settings.deadline);
		// Carried out, not queued for the main menu as the other types are.
		for (int i = 0; i < Request.pendingCommands.size(); i++) {
			assertTrue(((RemoteCommand) Request.pendingCommands.elementAt(i)).type != 1);
		}
	}
}
