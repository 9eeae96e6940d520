/*
 * Checks AllatraCache, the ResponseCache the application installs as default, against a local
 * HttpServer that numbers each reply. Only responses read through capture() are kept and served
 * again once the server is stopped. The second test checks that NetworkQualityMonitor reports
 * UNKNOWN_QUALITY once the recorded operations are older than its period.
 */
package com.allatra.net;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AllatraCacheTest {
	/**
	 * Reads the whole body a byte at a time and decodes it as UTF-8.
	 */
	private static final ContentHandler TEXT = new ContentHandler() {
		@Override
		public Object getContent(URLConnection connection) throws java.io.IOException {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1; ) {
				out.write(b);
			}
			in.close();
			return out.toString("UTF-8");
		}
	};

	@Test
	public void onlyCapturedResponsesAreKeptAndServedWhenTheServerIsGone() throws Exception {
		final int[] hits = {0};
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Each hit gets the next number, so a reply's text shows which request produced it.
			byte[] body = ("reply " + (++hits[0])).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			// the application's onCreate installed the cache
			assertEquals("reply 1", TEXT.getContent(new URL(base + "/plain").openConnection()));
			// /img is read through capture(TEXT) and kept; /pre goes through capture with sink(),
			// which returns null while still taking hit 3; /plain is neither and gets hit 4.
			assertEquals("reply 2", AllatraCache.capture(TEXT, null).getContent(new URL(base + "/img").openConnection()));
			assertEquals(null, AllatraCache.capture(AllatraCache.sink(), null).getContent(new URL(base + "/pre").openConnection()));
			assertEquals("reply 4", TEXT.getContent(new URL(base + "/plain").openConnection()));
		} finally {
			server.stop(0);
		}
		// With the server gone, /img and /pre come from the cache with their old bodies, 2 and 3.
		assertEquals("reply 2", TEXT.getContent(new URL(base + "/img").openConnection()));
		assertEquals("reply 3", TEXT.getContent(new URL(base + "/pre").openConnection()));
	}

	@Test
	public void lastQualityIsUnknownOnceEveryOperationAgedOut() throws Exception {
		// getInstance gives a shared monitor, hence clearHistory first and the restored period in
		// finally.
		NetworkQualityMonitor monitor = NetworkQualityMonitor.getInstance(RuntimeEnvironment.getApplication());
		monitor.clearHistory();
		long large = monitor.reportNetworkOperationStart("large");
		monitor.reportBytesTransmitted(large, 20000);
		monitor.reportNetworkOperationEnd(large);
		long small = monitor.reportNetworkOperationStart("small");
		monitor.reportBytesTransmitted(small, 100);
		monitor.reportNetworkOperationEnd(small);
		// A 1 ms period and a 10 ms sleep make both operations older than the period.
		monitor.setPeriod(1);
		try {
			Thread.sleep(10);
			assertEquals(NetworkQualityMonitor.UNKNOWN_QUALITY, monitor.getLastQuality());
		} finally {
			// Restores 2 × 60 × 1000 = 120000 ms, two minutes.
			monitor.setPeriod(2 * 60 * 1000);
		}
	}
}
