// Stand-in for the transit prediction feed under /predictor/ (adaRoute.jsp, adaStop.jsp and
// adaPrediction.jsp), which cannot be reached here. It serves, on a loopback port, the routes and
// stops of the app's own data file in the markup Utils reads, and computes each stop's next buses
// from its own timetable and the clock. Run: FeedServer [port] [data file].
package predictor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FeedServer {

	// Buses run from 6:00 until 23:00, every HEADWAYS[r - 1] minutes on route r. Each bus leaves the
	// route's first stop 3 * r minutes into its cycle and takes 4 minutes from one stop to the next.
	private static final int SERVICE_START = 6 * 60;
	private static final int SERVICE_END = 23 * 60;
	private static final int[] HEADWAYS = { 20, 30, 30, 40 };
	private static final int MAX_PREDICTIONS = 3;

	private final Clock m_Clock;
	private final HttpServer m_Server;
	// Route tag such as "1_northwest" -> link text such as "1 - Northwest".
	private final Map<String, String> m_Routes = new LinkedHashMap<String, String>();
	// Route tag -> the route's stops in order, each { feed stop id, stop name }.
	private final Map<String, List<String[]>> m_Stops = new HashMap<String, List<String[]>>();

	public FeedServer(int iPort, String szDataFile, Clock clock) throws IOException {
		m_Clock = clock;
		for(String szLine : Files.readAllLines(Paths.get(szDataFile), StandardCharsets.UTF_8)) {
			String[] szarItem = szLine.split("\t");
			int iRoute = Integer.parseInt(szarItem[0]);
			String szTag = iRoute + "_" + szarItem[1].toLowerCase();
			m_Routes.put(szTag, iRoute + " - " + szarItem[1]);
			m_Stops.computeIfAbsent(szTag, k -> new ArrayList<String[]>())
					.add(new String[] { szarItem[6], szarItem[3] });
		}

		m_Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), iPort), 0);
		m_Server.createContext("/predictor/", this::handle);
		m_Server.start();
	}

	public void stop() {
		m_Server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String szPage = exchange.getRequestURI().getPath().replaceFirst("^/predictor/", "");
		Map<String, String> query = new HashMap<String, String>();
		String szQuery = exchange.getRequestURI().getRawQuery();
		for(String szPair : (szQuery == null ? "" : szQuery).split("&")) {
			String[] szarPair = szPair.split("=", 2);
			query.put(szarPair[0], szarPair.length > 1 ? szarPair[1] : "");
		}

		StringBuilder body = new StringBuilder();
		String szRoute = query.getOrDefault("r", "");
		List<String[]> stops = m_Stops.getOrDefault(szRoute, new ArrayList<String[]>());
		if(szPage.equals("adaRoute.jsp")) {
			for(Map.Entry<String, String> route : m_Routes.entrySet())
				body.append("<a href=\"adaStop.jsp?a=ck-transit&r=").append(route.getKey()).append("\">")
						.append(route.getValue()).append("</a><br>\n");
		} else if(szPage.equals("adaStop.jsp")) {
			for(String[] szarStop : stops)
				body.append("<a href='adaPrediction.jsp?a=ck-transit&r=").append(szRoute)
						.append("&d=loop&s=").append(szarStop[0]).append("'><nobr>")
						.append(szarStop[1].replace("&", "&amp;").replace("'", "&#39;"))
						.append("</nobr></a><br/>\n");
		} else if(szPage.equals("adaPrediction.jsp")) {
			body.append("<span class=\"adapredictMinTD\" id=\"head\">Minutes</span>\n");
			for(int k = 0; k < stops.size(); k++) {
				if(!stops.get(k)[0].equals(query.get("s")))
					continue;
				int iRoute = Integer.parseInt(szRoute.replaceFirst("_.*", ""));
				int iHeadway = HEADWAYS[iRoute - 1];
				LocalTime now = LocalTime.now(m_Clock);
				int iNow = now.getHour() * 60 + now.getMinute();
				// The first bus at or after now (or after the service starts) that passes stop k.
				int iBus = Math.max(iNow, SERVICE_START);
				iBus += Math.floorMod(3 * iRoute + 4 * k - iBus, iHeadway);
				for(int n = 0; n < MAX_PREDICTIONS && iBus < SERVICE_END; n++, iBus += iHeadway) {
					int iMinutes = iBus - iNow;
					body.append("<span class=\"adapredictMinTD\" id=\"p").append(n).append("\">")
							.append(iMinutes == 0 ? "Arriving" : iMinutes + "&nbsp;").append("</span>\n");
				}
			}
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}

		byte[] page = ("<html>\n<head><title>CK Transit</title></head>\n<body class=\"ada\">\n" + body
				+ "</body>\n</html>\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, page.length);
		OutputStream out = exchange.getResponseBody();
		out.write(page);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int iPort = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
		String szDataFile = args.length > 1 ? args[1] : "src/main/assets/ckstops.txt";
		new FeedServer(iPort, szDataFile, Clock.systemDefaultZone());
		System.out.println("Prediction feed stand-in on http://127.0.0.1:" + iPort + "/predictor/");
	}
}
