/*
 * Builds a multipart/form-data POST holding a single file part. getBodyContentType announces the
 * boundary, and getBody writes the part with that same boundary after reading the whole file into
 * memory. Everything else (URL, parser, listener, headers) is passed to ApiRequest.
 */
package ch.beekeeper.sdk.core.network;

import ch.beekeeper.sdk.core.network.parser.ApiParser;

import com.android.volley.AuthFailureError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.UUID;

/**
 * POSTs one file as multipart/form-data, in the part named partName, with the default headers.
 */
public class ImageUploadRequest<T> extends ApiRequest<T> {

    private static final String LINE_END = "\r\n";

    private final String partName;
    private final File file;
    /**
     * A random UUID with the dashes removed, so the boundary is unlikely to occur inside the file
     * bytes; there is one per request, shared by both methods.
     */
    private final String boundary = "BeekeeperUpload" + UUID.randomUUID().toString().replace("-", "");

    public ImageUploadRequest(String partName, File file, String url, IRequestListener<T> listener, ApiParser<T> parser,
                              DefaultHeader defaultHeader) {
        super(Method.POST, url, listener, parser, defaultHeader);
        this.partName = partName;
        this.file = file;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Guessed from the extension: "photo.jpg" gives "image/jpeg", while an unknown extension
        // gives null and the part falls back to application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(("--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"" + partName + "\"; filename=\"" + file.getName() + "\"" + LINE_END
                    + "Content-Type: " + (type != null ? type : "application/octet-stream") + LINE_END
                    + LINE_END).getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            // The closing delimiter is the boundary followed by "--"; the CRLF before it ends the
            // file data.
            out.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
        } catch (IOException e) {
            // Volley reports an exception from here to the listener as a VolleyError.
            throw new IllegalStateException("Cannot read " + file, e);
        }
        return out.toByteArray();
    }
}
