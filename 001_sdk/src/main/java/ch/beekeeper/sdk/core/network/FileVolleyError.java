/*
 * Wraps a Volley error together with the file whose request failed, so handlers can tell which
 * file was involved.
 */
package ch.beekeeper.sdk.core.network;

import com.android.volley.VolleyError;

import java.io.File;

public class FileVolleyError extends VolleyError {

    private File file;

    public FileVolleyError(VolleyError error, File file) {
        super(error);
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
