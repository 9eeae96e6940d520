/*
 * Acts as the process-wide ResponseCache and keeps responses on disk. Callers opt in per request:
 * capture marks a URI in mCapturing while its wrapped handler reads, and only then does put return
 * a CacheRequest. That request streams the body to a temp file and, on close, writes the head file
 * and renames the temp file to the body name. get checks nothing but that both files exist for a
 * GET, so a stored URI keeps being answered from disk. mCapturing is the only state that capture
 * and put share.
 */
package com.allatra.net;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ContentHandler;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's HTTP response cache: files in the cache dir ("http/<md5 of the URI>.head" with the status
 * line and headers, ".body" with the body). A response is stored only while a content handler wrapped
 * with {@link #capture} reads it; stored GET responses are served to every later request of that URI.
 */
public class AllatraCache extends ResponseCache {
	private static final String TAG = "AllatraCache";

	private final File mDir;
	/**
	 * Set of URIs whose responses put will store. It is synchronized so that captures running on
	 * different threads can add and remove entries at the same time.
	 */
	private final Set<URI> mCapturing = Collections.synchronizedSet(new HashSet<URI>());

	public AllatraCache(File dir) {
		mDir = dir;
	}

	/** Makes a cache over <cache dir>/http the default ResponseCache, unless one over that dir is installed. */
	public static AllatraCache install(Context context) {
		// A repeat call over the same dir returns the installed instance instead of replacing it;
		// a cache over any other dir is replaced.
		File dir = new File(context.getCacheDir(), "http");
		ResponseCache current = ResponseCache.getDefault();
		if (current instanceof AllatraCache && ((AllatraCache) current).mDir.equals(dir)) {
			return (AllatraCache) current;
		}
		AllatraCache cache = new AllatraCache(dir);
		ResponseCache.setDefault(cache);
		return cache;
	}

	/**
	 * Wraps a content handler so that the responses it reads are stored in the cache (the installed
	 * default one when cache is null).
	 */
	public static ContentHandler capture(final ContentHandler handler, final AllatraCache cache) {
		return new ContentHandler() {
			@Override
			public Object getContent(URLConnection connection) throws IOException {
				// With a null cache the default is looked up at read time. If the default is not
				// an AllatraCache, the handler runs and nothing is stored.
				ResponseCache target = cache != null ? cache : ResponseCache.getDefault();
				if (!(target instanceof AllatraCache)) {
					return handler.getContent(connection);
				}
				URI uri = toUri(connection);
				Set<URI> capturing = ((AllatraCache) target).mCapturing;
				// setUseCaches must take effect before the connection connects, or it never
				// consults the ResponseCache, and put is then never called.
				connection.setUseCaches(true);
				// put accepts this URI only while the handler runs; the finally removes it even
				// when the handler throws. Since it is a set, two concurrent captures of one URI
				// share one entry, and the first to finish removes it.
				capturing.add(uri);
				try {
					return handler.getContent(connection);
				} finally {
					capturing.remove(uri);
				}
			}
		};
	}

	/** A content handler that reads the response to its end and keeps nothing: with capture, a prefetch. */
	public static ContentHandler sink() {
		return new ContentHandler() {
			@Override
			public Object getContent(URLConnection connection) throws IOException {
				// Reading to end of stream makes the full body pass through the connection, so a
				// capturing connection writes the complete body.
				InputStream in = connection.getInputStream();
				try {
					byte[] buffer = new byte[8192];
					while (in.read(buffer) != -1) {
					}
				} finally {
					in.close();
				}
				return null;
			}
		};
	}

	@Override
	public CacheResponse get(URI uri, String method, Map<String, List<String>> requestHeaders) throws IOException {
		// Only GET is served from disk; for other methods null sends the request to the network.
		if (!"GET".equals(method)) {
			return null;
		}
		final File head = file(uri, ".head");
		final File body = file(uri, ".body");
		// A body file gets its name only by rename after the head is written, so requiring both
		// files skips entries still being written.
		if (!head.isFile() || !body.isFile()) {
			return null;
		}
		// Headers are read now; each getBody call opens a new FileInputStream that the caller must
		// close.
		final Map<String, List<String>> headers = readHeaders(head);
		return new CacheResponse() {
			@Override
			public Map<String, List<String>> getHeaders() {
				return headers;
			}

			@Override
			public InputStream getBody() throws IOException {
				return new FileInputStream(body);
			}
		};
	}

	@Override
	public CacheRequest put(URI uri, URLConnection connection) throws IOException {
		// Null tells the connection to store nothing for responses outside a capture.
		if (!mCapturing.contains(uri)) {
			return null;
		}
		// The headers are taken at put time but written to disk only when the body stream is
		// closed.
		final Map<String, List<String>> headers = connection.getHeaderFields();
		final File head = file(uri, ".head");
		final File body = file(uri, ".body");
		// The directory is created on the first store; if that fails, caching is skipped without
		// an error.
		if (!mDir.isDirectory() && !mDir.mkdirs()) {
			return null;
		}
		// The body goes to a unique temp file in the same directory, so a half-written body never
		// carries the .body name.
		final File tmp = File.createTempFile("body", ".tmp", mDir);
		final OutputStream out = new FileOutputStream(tmp);
		return new CacheRequest() {
			// done makes close and abort one-shot: after either one, close returns without
			// touching the files.
			private boolean done = false;

			@Override
			public OutputStream getBody() {
				return new OutputStream() {
					@Override
					public void write(int b) throws IOException {
						out.write(b);
					}

					@Override
					public void write(byte[] b, int off, int len) throws IOException {
						out.write(b, off, len);
					}

					@Override
					public void close() throws IOException {
						if (done) {
							return;
						}
						done = true;
						out.close();
						writeHeaders(head, headers);
						// If the rename fails, the new head and the temp file are deleted, and any
						// earlier .body for this URI is left as it was.
						if (!tmp.renameTo(body)) {
							head.delete();
							tmp.delete();
						}
					}
				};
			}

			@Override
			public void abort() {
				// abort writes no head and deletes only the temp file, so an earlier complete pair
				// for the URI stays servable.
				done = true;
				try {
					out.close();
				} catch (IOException e) {
					Log.w(TAG, "abort: " + e);
				}
				tmp.delete();
			}
		};
	}

	private File file(URI uri, String suffix) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// MD5 gives 16 bytes; BigInteger with signum 1 keeps them non-negative, and %032x pads
			// to 32 hex digits, so leading zero bytes still yield a fixed-length name. Head and
			// body share it and differ only by suffix.
			String name = String.format("%032x", new BigInteger(1, md5.digest(uri.toString().getBytes("UTF-8"))));
			return new File(mDir, name + suffix);
		} catch (NoSuchAlgorithmException e) {
			// The Java platform is required to provide MD5 and UTF-8, so these checked exceptions
			// are rethrown unchecked.
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static URI toUri(URLConnection connection) throws IOException {
		try {
			return connection.getURL().toURI();
		} catch (URISyntaxException e) {
			// A URL that is not a valid URI fails the capture with an IOException before the
			// handler runs.
			throw new IOException(e.toString());
		}
	}

	/** Header file: the status line (the null key) first, then one "name: value" line per value. */
	private static void writeHeaders(File file, Map<String, List<String>> headers) throws IOException {
		Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			List<String> status = headers.get(null);
			// Without a null key in the map, a fixed 200 status line is written, so the file
			// always starts with a status line.
			w.write((status != null && !status.isEmpty() ? status.get(0) : "HTTP/1.1 200 OK") + "\n");
			for (Map.Entry<String, List<String>> e : headers.entrySet()) {
				if (e.getKey() == null) {
					continue;
				}
				for (String value : e.getValue()) {
					// One line per value, so a header that repeats comes back as separate values
					// in readHeaders.
					w.write(e.getKey() + ": " + value + "\n");
				}
			}
		} finally {
			w.close();
		}
	}

	private static Map<String, List<String>> readHeaders(File file) throws IOException {
		// LinkedHashMap keeps the headers in the order they were written.
		Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			// The first line is taken as the status, under the null key as URLConnection reports
			// it. For an empty file that list holds null.
			String line = r.readLine();
			headers.put(null, Collections.singletonList(line));
			while ((line = r.readLine()) != null) {
				int colon = line.indexOf(": ");
				// The name ends at the first ": ", so values may contain ": ". Lines without it,
				// or starting with it, are skipped.
				if (colon <= 0) {
					continue;
				}
				String name = line.substring(0, colon);
				List<String> values = headers.get(name);
				if (values == null) {
					values = new ArrayList<String>();
					headers.put(name, values);
				}
				values.add(line.substring(colon + 2));
			}
		} finally {
			r.close();
		}
		return headers;
	}
}
