/*
 * Turns an image URL into a decoded ImageResource, either a bitmap or a CommandBatch, and hands it
 * to a listener. Repeat requests are served from static caches keyed by URL. The extension-based
 * prepareImage picks a type and delegates to the typed one. That one checks the cache, then does
 * one of three things: downloads through the API's network service, merges a relative URL with an
 * http base, or opens a content URI or APK asset. Concurrent requests for the same absolute http
 * URL share one download: their listeners queue in the static downloading map, all are notified,
 * and then the entry is removed. The caches and the queue are static, so every loader instance
 * shares them until clear.
 */
package com.allatra.platformapi.drawingapi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.allatra.platformapi.AudioPlayer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ImageResourceLoader {
    private DrawingAPI mAPI;

    /**
     * onImageResourceReady may be called synchronously inside prepareImage or later from the
     * network callback. onError receives 10 for failures detected in this class, or the network
     * layer's code.
     */
    public interface ImageResourceResultListener {
        public void onImageResourceReady(ImageResource resource);
        public void onError(int error);
    }

    public enum ImageType {
        RASTER, BIN
    }

    /**
     * Wraps a decoded bitmap and records its width and height when it is built.
     */
    final static public class GeneratedBitmap implements ImageResource {
        public final Bitmap BITMAP;
        public final int ORIGINAL_WIDTH;
        public final int ORIGINAL_HEIGHT;

        public GeneratedBitmap(Bitmap bitmap) {
            BITMAP = bitmap;
            ORIGINAL_WIDTH = BITMAP.getWidth();
            ORIGINAL_HEIGHT = BITMAP.getHeight();
        }

        @Override
        public int getWidth() {
            return ORIGINAL_WIDTH;
        }

        @Override
        public int getHeight(){
            return ORIGINAL_HEIGHT;
        }

    }

    /**
     * Keys are the URL string given to put: the requested string for local loads, and the full
     * download URL for remote loads.
     */
    private static HashMap<String, CommandBatch> loadedBINs = new HashMap<String, CommandBatch>();
    private static HashMap<String, GeneratedBitmap> loadedBitmaps = new HashMap<String, GeneratedBitmap>();

    /**
     * Maps absolute http URLs that are being fetched to the listeners waiting for them.
     */
    private static HashMap< String, ArrayList<ImageResourceResultListener>> downloading = new HashMap<String, ArrayList<ImageResourceResultListener>>();

    ImageResourceLoader(DrawingAPI api) {
        super();
        mAPI = api;
    }

    @SuppressLint("DefaultLocale")
    public void prepareImage(String url, ImageResourceResultListener resultListener, boolean shouldCache) {
        if (DrawingAPI.LOGGING == DrawingAPI.LOG.INFO || DrawingAPI.LOGGING == DrawingAPI.LOG.VERBOSE) {
            Log.i("ImageResourceLoader", "Image preparation requested, url = " + url);
        }
        // Captures the text after the last dot, so "img/a.PNG" gives "png". If there is no dot or
        // the type is unsupported, only a log line results and neither listener method is called.
        Pattern pattern = Pattern.compile("\\.([^\\.]*)$");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            String extension = matcher.group(1).toLowerCase();
            ImageType imType;
            if (extension.equals("bin")) {
                imType = ImageType.BIN;
            } else if (extension.equals("bmp") ||
                    extension.equals("png") ||
                    extension.equals("gif") ||
                    extension.equals("jpg") ||
                    extension.equals("jpeg")) {
                imType = ImageType.RASTER;
            } else {
                Log.e("Allatra", "Unsupported file type: " + extension);
                return;
            }

            prepareImage(url, resultListener, shouldCache, imType);
        } else {
            Log.e("Allatra", "No file extension in url: " + url);
        }
    }

    public void prepareImage(String url, ImageResourceResultListener resultListener, boolean shouldCache, ImageType imType) {
        // A cache hit answers synchronously and returns. shouldCache only decides whether new
        // results are stored.
        switch (imType) {
            case RASTER:
                if (loadedBitmaps.containsKey(url)) {
                    resultListener.onImageResourceReady(loadedBitmaps.get(url));
                    return;
                }
                break;
            case BIN:
                if (loadedBINs.containsKey(url)) {
                    resultListener.onImageResourceReady(loadedBINs.get(url));
                    return;
                }
                break;
        }
        String baseUrl = mAPI.baseURL;
        // If the URL is absolute http, download it
        // If the baseURL is absolute http, merge this URL with it
        // If it's relative but the base URL is local, construct a local path
        // If neither works, then fail

        if (url.startsWith("http:")) {
            // The first requester creates the queue and starts the request. Later requesters join
            // the queue and are notified from loadRemote's callback.
            if (downloading.get(url) == null) {
                if (DrawingAPI.LOGGING == DrawingAPI.LOG.INFO || DrawingAPI.LOGGING == DrawingAPI.LOG.VERBOSE) {
                    Log.i("ImageResourceLoader", "Download ==> " + url);
                }
                ArrayList<ImageResourceResultListener> resultListeners = new ArrayList<ImageResourceResultListener>();
                resultListeners.add(resultListener);
                downloading.put(url, resultListeners);

                loadRemote(url, imType, resultListener, shouldCache);
            } else {
                downloading.get(url).add(resultListener);
                if (DrawingAPI.LOGGING == DrawingAPI.LOG.INFO || DrawingAPI.LOGGING == DrawingAPI.LOG.VERBOSE) {
                    Log.i("ImageResourceLoader", "Already downloading");
                }
            }
        } else {
            // bError is cleared only by starting a download or delivering a result. If it is still
            // true at the end, onError(10) is called exactly once.
            boolean bError = true;
            if (baseUrl.startsWith("http:")) {
                // Remote resource. Merge relative URLs here.
                try {
                    URL baseURL = new URL(baseUrl);
                    URL mergedURL = new URL(baseURL, url);
                    Log.i("LOADING", "FILE FROM URL " + mergedURL.toExternalForm());

                    loadRemote(mergedURL.toString(), imType, resultListener, shouldCache);
                    bError = false;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            } else {
                // The requested file IS local
                InputStream istr = null;

                // content: URIs are opened through the ContentResolver. If the file is not found,
                // istr stays null and the request is reported as an error.
                if (url.startsWith("content:")) {
                    try {
                        istr = mAPI.getContext().getContentResolver().openInputStream(Uri.parse(url));
                    }
                    catch (FileNotFoundException e) {
                        Log.e("ImageResourceLoader", String.format("File not found: %s", url));
                        e.printStackTrace();
                    }
                }
                else {
                    // Other relative paths are combined with the base. Only results under the
                    // asset prefix are opened; anything else leaves istr null and is reported as
                    // not found.
                    String URI = AudioPlayer.createRelativePath(baseUrl, url);
                    if (URI.startsWith("file:///android_asset/")) {
                        // Local files are read from the APK's assets
                        String URIWithoutPrefix = URI.replaceFirst("file:///android_asset/", "");
                        AssetManager assets = mAPI.getContext().getAssets();
                        try {
                            istr = assets.open(URIWithoutPrefix);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (istr != null) {
                    switch (imType) {
                        case RASTER:
                            // decodeStream returns null for data it cannot decode. The break then
                            // leaves bError true, which leads to onError(10).
                            Bitmap bitmap = BitmapFactory.decodeStream(istr);
                            if (bitmap == null) {
                                break;
                            }
                            GeneratedBitmap result = new GeneratedBitmap(bitmap);
                            if (shouldCache) {
                                loadedBitmaps.put(url, result);
                            }
                            resultListener.onImageResourceReady(result);
                            bError = false;
                            break;
                        case BIN:
                            if (DrawingAPI.LOGGING == DrawingAPI.LOG.INFO || DrawingAPI.LOGGING == DrawingAPI.LOG.VERBOSE) {
                                Log.i("ImageResourceLoader", "loading resource from " + url);
                            }
                            CommandBatch batch = new CommandBatch(istr);
                            if (shouldCache) {
                                loadedBINs.put(url, batch);
                            }
                            resultListener.onImageResourceReady(batch);
                            bError = false;
                            break;
                    }
                } else {
                    Log.e("ImageResourceLoader", String.format("The requested image %s was not found", url));
                }
            }
            if (bError) {
                resultListener.onError(10);
            }
        }
    }

    private void loadRemote(String url, final ImageType imType, final ImageResourceResultListener resultListener, final boolean shouldCache) {
        // JSONObject.quote wraps the URL in quotes and escapes it, so the network layer receives a
        // parseable object.
        final String jsonWithURL = String.format("{url:%s}", JSONObject.quote(url));

        final String fullURL = url;

        mAPI.networkAPI.getImage(jsonWithURL,
                new com.allatra.helper.Utils.NetworkResultListener() {
                    @Override
                    public void onDataLoaded(Context context, String data) {
                        // data is used as a local file path to the downloaded content, both by
                        // decodeFile and by new File.
                        switch (imType) {
                            case RASTER:
                                try {
                                    // If decodeFile returns null, the GeneratedBitmap constructor
                                    // throws. The catch then turns that into onError(10, 0), which
                                    // notifies every queued listener.
                                    Bitmap bitmap = BitmapFactory.decodeFile(data);
                                    GeneratedBitmap result = new GeneratedBitmap(bitmap);
                                    if (shouldCache) {
                                        loadedBitmaps.put(fullURL, result);
                                    }
                                    ArrayList<ImageResourceResultListener> resultListeners = downloading.get(fullURL);
                                    // Merged relative URLs are not tracked in the download list
                                    if (resultListeners == null) {
                                        resultListeners = new ArrayList<ImageResourceResultListener>();
                                        resultListeners.add(resultListener);
                                    }
                                    for (ImageResourceResultListener listener : resultListeners) {
                                        listener.onImageResourceReady(result);
                                    }
                                    // The entry is removed after notifying, so a later request
                                    // either hits the cache or starts a new download.
                                    downloading.remove(fullURL);
                                } catch(Exception e ) {
                                    e.printStackTrace();
                                    // Reuses the network failure path: each queued listener gets
                                    // code 10 and the queue entry is dropped.
                                    onError(10, 0);
                                }
                                break;
                            case BIN:
                                try {
                                    CommandBatch batch = new CommandBatch(new File(data));
                                    if (shouldCache) {
                                        loadedBINs.put(fullURL, batch);
                                    }
                                    ArrayList<ImageResourceResultListener> listeners = downloading.get(fullURL);
                                    // Merged relative URLs are not tracked in the download list
                                    if (listeners == null) {
                                        listeners = new ArrayList<ImageResourceResultListener>();
                                        listeners.add(resultListener);
                                    }
                                    if (DrawingAPI.LOGGING == DrawingAPI.LOG.INFO || DrawingAPI.LOGGING == DrawingAPI.LOG.VERBOSE) {
                                        Log.i("ImageResourceLoader", "Calling all the listeners, there are " + listeners.size());
                                    }
                                    for (ImageResourceResultListener listener : listeners) {
                                        listener.onImageResourceReady(batch);
                                    }
                                    downloading.remove(fullURL);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    onError(10, 0);
                                } catch(Exception e ) {
                                    e.printStackTrace();
                                    onError(10, 0);
                                }
                                break;
                        }
                    }

                    @Override
                    public void onProgressChanged(int progress) {
                    }

                    @Override
                    public void onError(int errorCode, long bytesRead) {
                        // Every waiting listener is told about the error, and then the pending
                        // entry is dropped.
                        ArrayList<ImageResourceResultListener> listeners = downloading.remove(fullURL);
                        // Merged relative URLs are not tracked in the download list
                        if (listeners == null) {
                            listeners = new ArrayList<ImageResourceResultListener>();
                            listeners.add(resultListener);
                        }
                        for (ImageResourceResultListener listener : listeners) {
                            listener.onError(errorCode);
                        }
                    }
                });
    }

    /**
     * Empties both caches and the pending queue. A download still in flight then finds no queue,
     * so only its original requester is notified, through the fallback list.
     */
    public static void clear() {
        loadedBitmaps.clear();
        loadedBINs.clear();
        downloading.clear();
    }
}
