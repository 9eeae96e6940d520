/*
 * Resolves an audio clip to something a MediaPlayer can play and hands it to that player. On a
 * background thread it builds the clip URL and looks for a cached copy under an MD5 name. If there
 * is none, it downloads the clip into a temporary file and renames that file to the cached name,
 * reporting start, bytes and end, or an error, to NetworkQualityMonitor. On the main thread,
 * onPostExecute uses the resulting URI and the isLocal flag to reset the player, give it either a
 * file descriptor or the remote URI, and start asynchronous preparation.
 */
package com.allatra.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.allatra.helper.Mvo;
import com.allatra.helper.Utils;
import com.allatra.net.NetworkQualityMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class AudioPlayTask extends AsyncTask<String, Void, Uri> {
    private Context mContext;
    private MediaPlayer mMediaPlayer;
    private String mLocation;
    /**
     * Set in doInBackground only when the returned URI points at a file on disk; onPostExecute
     * reads it to choose how to feed the player, and AsyncTask makes the background write visible
     * there.
     */
    private boolean isLocal = false;

    public AudioPlayTask(Context context, MediaPlayer player, String defaultLocation) {
        mContext = context;
        mMediaPlayer = player;
        mLocation = defaultLocation;
        isLocal = false;
    }

    @Override
    protected Uri doInBackground(String... params) {
        // Only params[0] is used; it is appended to the base location given at construction before
        // Mvo.toMVO is applied.
        String audioUrl = Mvo.toMVO(mLocation + params[0]);
        Log.v("Allatra", "Audio URL: " + audioUrl);
        // Helper.getHash strips the Timestamp and Auth parameters first, so the same clip
        // requested at different times maps to the same cache name.
        String hashedFile = Helper.getHash(audioUrl);
        Utils.CachedFile audio = Utils.getFileFromCache(mContext, hashedFile);

        if (audio.file.exists()) {
            isLocal = true;
            // The cached path replaces the URL, so the returned URI is a plain path that
            // onPostExecute opens as a file.
            audioUrl = audio.file.getAbsolutePath();
            Log.d("Allatra", "Audio file exists: "+audioUrl+" "+audio.file.length());
        }
        else {
            File tmp = null;
            FileOutputStream f = null;
            InputStream in = null;
            long tid = 0;
            boolean error = false;
            try {
                tid = NetworkQualityMonitor.getInstance(mContext).reportNetworkOperationStart("Audio|"+audioUrl);
                URL url = new URL(audioUrl);
                URLConnection c = url.openConnection();
                c.connect();
                long totalBytes = 0;

                File cacheDir = Utils.getAvailableCacheDir(mContext).file;
                // The download gets the cached name only once it is complete, so an interrupted
                // transfer never leaves a partial file under the name the cache check looks for.
                tmp = File.createTempFile(hashedFile, "", cacheDir);
                audio.file = new File(cacheDir, hashedFile);
                Log.d("Allatra", "Temp file="+tmp.getAbsolutePath());
                f = new FileOutputStream(tmp);

                in = c.getInputStream();
                byte[] buffer = new byte[1024];
                int len1 = 0;
                // Copies in 1 KB chunks until read returns -1 at end of stream; totalBytes is the
                // amount later reported to the monitor.
                while ((len1 = in.read(buffer)) > 0) {
                    f.write(buffer, 0, len1);
                    totalBytes += len1;
                }
                // Closed before the rename so every byte is written out; the second close in
                // finally has no further effect on a closed stream.
                f.close();
                Log.d("Allatra", "Temp file="+tmp.getAbsolutePath()+" "+tmp.length());
                // If the rename fails, audioUrl stays the remote URL and isLocal stays false, so
                // playback falls back to streaming.
                if (tmp.renameTo(audio.file.getAbsoluteFile())) {
                    audioUrl = audio.file.getAbsolutePath();
                    isLocal = true;
                    Log.d("Allatra", "Temp file is renamed");
                }
                else {
                    Log.d("Allatra", "Failed to rename tmp file="+audio.file.getAbsolutePath()+" "+audio.file.length());
                }
                Log.d("Allatra", "Audio file="+audio.file.getAbsolutePath()+" "+audio.file.length());
                NetworkQualityMonitor.getInstance(mContext).reportBytesTransmitted(tid, totalBytes);
                NetworkQualityMonitor.getInstance(mContext).reportNetworkOperationEnd(tid);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                error = true;
            } catch (IOException e) {
                Log.e("Allatra", e.toString());
                e.printStackTrace();
                error = true;
            }
            finally {
                try {
                    if (f != null) {
                        f.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (tmp != null) {
                    // After a successful rename the temp path no longer names a file, so this only
                    // removes what is left after a failed rename or a failed download.
                    tmp.delete();
                }
                // Only a caught exception sets error; a failed rename still counts as a completed
                // operation.
                if (error) {
                    NetworkQualityMonitor.getInstance(mContext).reportNetworkError(tid);
                }
            }
        }

        // Either a remote URL or an absolute file path; Uri.parse of a path gives a URI whose
        // getPath is that path, which onPostExecute relies on.
        return Uri.parse(audioUrl);
    }

    @Override
    protected void onPostExecute(Uri audioUri) {
        Log.v("Allatra", "Set Audio URI: "+audioUri.toString());
        if (mMediaPlayer != null) {
            try {
                // reset returns the player to its idle state, so setDataSource is allowed even if
                // the player was prepared or playing before.
                mMediaPlayer.reset();
                if (isLocal) {
                    File audioFile = new File(audioUri.getPath());
                    FileInputStream fis = new FileInputStream(audioFile);
                    try {
                        // A local file is handed over as a file descriptor, and the stream is
                        // closed once setDataSource returns.
                        mMediaPlayer.setDataSource(fis.getFD());
                    } finally {
                        fis.close();
                    }
                }
                else {
                    mMediaPlayer.setDataSource(mContext, audioUri);
                }
                // Preparation finishes asynchronously; starting playback is left to whatever
                // listener the player's owner has set.
                mMediaPlayer.prepareAsync();
            } catch (IllegalArgumentException ex) {
                // Each of these failures is only printed, and nothing is played.
                ex.printStackTrace();
            } catch (SecurityException ex) {
                ex.printStackTrace();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
