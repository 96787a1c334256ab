/*
 * Keeps one shared FeedServer at a time. start stops any running one first so the port is free,
 * then serves the app's stop data on the port of the ckt.base URI, with a clock frozen at today's
 * given hour and minute.
 */
package syrilia.ckbustransit.ca;

import java.io.IOException;
import java.net.URI;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;

import predictor.FeedServer;

/** Runs the prediction feed stand-in where the ckt.base property points, its clock fixed at a time of day. */
final class TestFeed {
	private static FeedServer s_Server;

	static void start(int iHour, int iMin) throws IOException {
		stop();
		ZoneId zone = ZoneId.systemDefault();
		s_Server = new FeedServer(URI.create(System.getProperty("ckt.base")).getPort(), "src/main/assets/ckstops.txt",
				Clock.fixed(LocalDate.now().atTime(iHour, iMin).atZone(zone).toInstant(), zone));
	}

	static void stop() {
		if (s_Server != null)
			s_Server.stop();
		s_Server = null;
	}
}
