/*
 * A fragment for writing a new post in a stream, with a title, a text and up to eight attached
 * photos. Photos picked from the gallery or taken with the camera return through onActivityResult.
 * Each one is compressed on a pool thread, added to the ThumbnailAdapter and uploaded through
 * Backend. Upload and post results come back as EventRequestFinished events on the UI thread,
 * which update the adapter or show errors. The shared AtomicInteger uploading counts unfinished
 * photos and decides whether the buttons are enabled. The create button sends the adapter's server
 * URLs with the post.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import ch.beekeeper.sdk.core.bus.BusComponent;
import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.dagger.ApplicationGraphUtils;
import ch.beekeeper.sdk.core.model.Photo;
import ch.beekeeper.sdk.core.model.Post;
import ch.beekeeper.sdk.core.model.Stream;
import ch.beekeeper.sdk.core.model.UploadPhoto;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.network.FileVolleyError;
import ch.beekeeper.sdk.core.network.RequestType;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;
import ch.beekeeper.sdk.core.utils.ErrorUtils;
import ch.beekeeper.sdk.core.utils.ImageUtils;
import ch.beekeeper.sdk.core.utils.StringFormatter;
import ch.beekeeper.sdk.ui.BeekeeperBoard;
import ch.beekeeper.sdk.ui.R;
import ch.beekeeper.sdk.ui.adapters.ThumbnailAdapter;
import ch.beekeeper.sdk.ui.customviews.BeekeeperProgressBar;
import ch.beekeeper.sdk.ui.customviews.FlowLayout;

import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

public class BeekeeperStreamAddPost extends BeekeeperBaseFragment implements BusComponent {

    private static final String TAG = BeekeeperStreamAddPost.class.getSimpleName();
    /**
     * Argument key under which newInstance stores the stream as JSON.
     */
    private static final String STREAM = "stream";
    /**
     * Temporary file prefixes; onDestroy deletes every file in the pictures directory that starts
     * with COPY or COMPRESSED.
     */
    private static final String COPY = "copy";
    private static final String COMPRESSED = "compressed";
    private static final String JPEG = "jpg";
    private static final String TITLE = "title";
    private static final String TEXT = "text";

    /**
     * Cap on the longer edge of a compressed photo, in pixels.
     */
    private static final int PICTURE_SIZE = 1504;
    /**
     * Request code for the chooser; onActivityResult ignores results with any other code.
     */
    private static final int RESULT_PICTURE_SELECTION = 83;
    private Stream stream;

    private ImageView addPhotoButton;
    private Button createButton;
    private EditText editTitle;
    private EditText editText;
    private BeekeeperProgressBar loadingView;
    private ThumbnailAdapter thumbnailAdapter;
    /**
     * Number of photo uploads started but not yet answered by an UPLOAD_PHOTO event or failed in
     * compression. While it is above zero, both buttons stay disabled.
     */
    private AtomicInteger uploading = new AtomicInteger(0);
    /**
     * At most three photos are compressed or uploaded at the same time; further tasks wait in the
     * pool's queue.
     */
    private ExecutorService threadPool = Executors.newFixedThreadPool(3);
    private View view;


    /**
     * beekeeperConfig and backend are filled by ApplicationGraphUtils.inject in onActivityCreated.
     */
    @Inject
    BeekeeperConfig beekeeperConfig;
    @Inject
    Backend backend;

    /**
     * Target file for the camera capture; it is set each time the photo button is clicked.
     */
    private File camImageFile;

    /**
     * The stream is stored as a Gson JSON string in the arguments, so it survives recreation;
     * onCreate parses it back.
     */
    public static BeekeeperStreamAddPost newInstance(Stream stream) {
        BeekeeperStreamAddPost fragment = new BeekeeperStreamAddPost();
        Bundle args = new Bundle();
        args.putString(STREAM, new Gson().toJson(stream));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null && args.containsKey(STREAM)) {
            stream = new Gson().fromJson(args.getString(STREAM), Stream.class);
        }

        // The adapter lives on the fragment rather than the view, so thumbnails survive a rebuilt
        // view.
        thumbnailAdapter = new ThumbnailAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.beekeeper_stream_addpost, container, false);


        addPhotoButton = (ImageView) view.findViewById(R.id.beekeeper_stream_addpost_addpicture);
        createButton = (Button) view.findViewById(R.id.beekeeper_stream_addpost_send);
        editTitle = (EditText) view.findViewById(R.id.beekeeper_stream_addpost_title);
        editText = (EditText) view.findViewById(R.id.beekeeper_stream_addpost_text);

        // restore data
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(TITLE)) {
                editTitle.setText(savedInstanceState.getString(TITLE));
            }
            if (savedInstanceState.containsKey(TEXT)) {
                editText.setText(savedInstanceState.getString(TEXT));
            }
        }

        FlowLayout thumbnails = (FlowLayout) view.findViewById(R.id.beekeeper_stream_addpost_thumbnails);
        loadingView = (BeekeeperProgressBar) view.findViewById(R.id.beekeeper_stream_addpost_thumbnail_loading);

        // When photo upload is disabled, the button is hidden and its click handler is never set.
        if (beekeeperConfig.isPhotoUploadEnabled()) {
            addPhotoButton.setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
                @Override
                public void onClick(View v) {
                    // The chooser offers the gallery picker, which allows multiple selection on
                    // API 18 and later, plus the camera as an extra initial intent.
                    Intent picturePickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    picturePickerIntent.setType("image/*");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        picturePickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }
                    picturePickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    camImageFile = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "cam.jpg");
                    // The camera writes its photo to cam.jpg in the app's external pictures
                    // directory, where onActivityResult looks for it.
                    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(camImageFile));

                    Intent chooserIntent = Intent.createChooser(picturePickerIntent, "");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});
                    chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The chooser is launched from the parent fragment with
                    // RESULT_PICTURE_SELECTION, which onActivityResult checks.
                    getParentFragment().startActivityForResult(chooserIntent, RESULT_PICTURE_SELECTION);
                }
            });

            // The counter outlives the view, so a view rebuilt while uploads are running starts
            // with both buttons disabled.
            if (uploading.get() > 0) {
                isUploading();
            } else {
                readyForUpload();
            }

        } else {
            addPhotoButton.setVisibility(View.INVISIBLE);
        }

        thumbnails.setAdapter(thumbnailAdapter);
        thumbnails.setItemPadding(getResources().getDimensionPixelSize(R.dimen.beekeeper_label_spacing_horizontal),
                getResources().getDimensionPixelSize(R.dimen.beekeeper_label_spacing_horizontal));

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = editTitle.getText().toString();
                String text = editText.getText().toString();
                beekeeperFragment.showLoadingOverlay();

                // This relies on stream having been set from the arguments. The adapter's URLs are
                // sent with the post, and the reply arrives as an ADD_POST event handled by
                // handleAddPost.
                backend.addPost(stream.getId(), title, text, thumbnailAdapter.getUrls());
            }
        });


        // Focus is requested in a posted runnable, so it runs after the view has been attached.
        view.post(new Runnable() {
            @Override
            public void run() {
                BeekeeperStreamAddPost.this.view.findViewById(R.id.beekeeper_stream_addpost_title).requestFocus();
            }
        });

        return view;
    }

    private void isUploading() {
        loadingView.setVisibility(View.VISIBLE);
        addPhotoButton.setClickable(false);
        addPhotoButton.setAlpha(0.4f);
        createButton.setClickable(false);
        createButton.setAlpha(0.4f);
    }

    private void readyForUpload() {
        loadingView.setVisibility(View.INVISIBLE);
        addPhotoButton.setClickable(true);
        addPhotoButton.setAlpha(1f);
        createButton.setClickable(true);
        createButton.setAlpha(1f);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled, and it returns whatever onBackPressed reports; every
        // other item returns false.
        return item.getItemId() == android.R.id.home && onBackPressed();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fills the @Inject fields through the generated adapter, which also injects the base
        // fragment's members.
        ApplicationGraphUtils.inject(getActivity(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        showSoftInput();

        // Tinting is applied on each resume, and only when the config allows self styling.
        if (beekeeperConfig.selfStylingAllowed()) {
            addPhotoButton.setColorFilter(colors.getBackgroundText());
            loadingView.setTint(colors.getMainOnWhite());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftInput();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //cleanup files
        File[] files = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname != null
                        && (pathname.getName().startsWith(COPY) || pathname.getName().startsWith(COMPRESSED));
            }
        });

        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }

        // The camera file is only still referenced here if onActivityResult did not hand it off
        // for upload.
        if (camImageFile != null) {
            camImageFile.delete();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Title and text are restored in onCreateView from these keys.
        outState.putString(TITLE, editTitle.getText().toString());
        outState.putString(TEXT, editText.getText().toString());
    }


    @Override
    public String getTitle() {
        return getString(R.string.title_new_post);
    }

    // -----------------------------------------------------------------------
    // RECEIVE PICTURES & UPLOAD THEM TO THE SERVER
    // -----------------------------------------------------------------------

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d("onActivityResult", "pics selected");
        if (requestCode == RESULT_PICTURE_SELECTION && resultCode == Activity.RESULT_OK) {

            final ArrayList<Uri> pictureUris = new ArrayList<Uri>();

            // Selection arrives either as ClipData (multiple picks on API 18+) or as a single data
            // URI. The toast warns once the total would exceed eight, for example 6 existing + 3
            // picked, but only URIs that addUri accepts are queued.
            if (intent != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    ClipData data = intent.getClipData();
                    if (data != null) {
                        if (thumbnailAdapter.getCount() + data.getItemCount() > 8) {
                            Toast.makeText(activity, StringFormatter.format(getString(R.string.error_img_selection), "8"), Toast.LENGTH_LONG).show();
                        }

                        for (int i = 0; i < data.getItemCount(); i++) {
                            Uri uri = data.getItemAt(i).getUri();
                            if (thumbnailAdapter.addUri(uri)) {
                                pictureUris.add(uri);
                            }
                        }
                    } else {
                        if (thumbnailAdapter.getCount() > 7) {
                            Toast.makeText(activity, StringFormatter.format(getString(R.string.error_img_selection), "8"), Toast.LENGTH_LONG).show();
                        }
                        Uri uri = intent.getData();
                        if (uri != null && thumbnailAdapter.addUri(uri)) {
                            pictureUris.add(uri);
                        }
                    }
                } else {
                    if (thumbnailAdapter.getCount() > 7) {
                        Toast.makeText(activity, StringFormatter.format(getString(R.string.error_img_selection), "8"), Toast.LENGTH_LONG).show();
                    }
                    Uri uri = intent.getData();
                    if (uri != null && thumbnailAdapter.addUri(uri)) {
                        pictureUris.add(uri);
                    }
                }
            }

            // handle cam image
            if (pictureUris.size() == 0 && camImageFile != null && camImageFile.exists()) {
                pictureUris.add(Uri.fromFile(camImageFile));
                camImageFile = null;
            }

            // Nothing usable was picked or captured, so an error toast is shown.
            if (pictureUris.size() == 0) {
                Toast.makeText(activity, getString(R.string.error_photo_upload), Toast.LENGTH_LONG).show();
            } else {
                uploadPictures(pictureUris);
            }
        }
    }


    private void uploadPictures(final ArrayList<Uri> pictureUris) {
        // If the result arrives before the view exists, the call is re-posted on the calling
        // thread until getView() is set, because isUploading touches views.
        if (getView() == null) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    uploadPictures(pictureUris);
                }
            });
        } else if (uploading.addAndGet(pictureUris.size()) > 0) {
            isUploading();

            for (int i = 0; i < pictureUris.size(); i++) {
                final int position = i;
                threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        uploadPicture(pictureUris.get(position));
                    }
                });
            }
        }
    }


    /**
     * Runs on a pool thread. Each failure path both reports the error and gives back this photo's
     * count through compressFailed.
     */
    private void uploadPicture(Uri pictureUri) {
        Log.d("uploadPicture", pictureUri.getPath());

        try {
            File compressedFile = compressPicture(pictureUri);
            // The thumbnail is keyed by the compressed file, and handleUploadPhoto later matches
            // the server response to it by that file.
            thumbnailAdapter.add(compressedFile, pictureUri);
            // The outcome arrives later as an UPLOAD_PHOTO event.
            backend.uploadPicture(compressedFile);
        } catch (IOException e) {
            handleUploadError(e);
            compressFailed();
        } catch (final OutOfMemoryError e) {
            // This runs on a pool thread, which has no looper of its own.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handleUploadError(new RuntimeException("Out of memory", e));
                }
            });
            compressFailed();
        }
    }

    /**
     * A photo that could not be compressed gets no UPLOAD_PHOTO event, so its count is taken back
     * here, on the UI thread as in handleUploadPhoto.
     */
    private void compressFailed() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (uploading.decrementAndGet() == 0) {
                    readyForUpload();
                }
            }
        });
    }

    /**
     * Re-uploads an already compressed file without compressing it again. It counts as one more
     * pending upload, so the buttons stay disabled until its event arrives.
     */
    private void retryUploadPicture(final File file) {
        if (uploading.incrementAndGet() > 0) {
            isUploading();

            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    backend.uploadPicture(file);
                }
            });
        }
    }


    /**
     * The source is first copied to a temp file only to read its EXIF orientation through a file
     * path, and that copy is deleted right away. A bounds-only decode then gives the original
     * size, and the image is decoded, scaled, rotated and saved as JPEG quality 70 in a new
     * COMPRESSED temp file, which the caller owns.
     */
    private File compressPicture(Uri pictureUri) throws IOException {
        File copyPicture = File.createTempFile(COPY, JPEG, activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES));

        InputStream in = activity.getContentResolver().openInputStream(pictureUri);
        copyFile(in, copyPicture);
        in.close();

        float angle = getImageRotation(copyPicture);
        copyPicture.delete();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(pictureUri), null, options);

        int targetWidth = options.outWidth;
        int targetHeight = options.outHeight;

        // The longer edge is scaled to PICTURE_SIZE while keeping the aspect ratio. For example,
        // 4000x3000 becomes 1504x1128 and 3000x4000 becomes 1128x1504, while 1200x900 is left as
        // it is.
        if (options.outWidth > PICTURE_SIZE || options.outHeight > PICTURE_SIZE) {
            if (options.outWidth > options.outHeight) {
                targetWidth = PICTURE_SIZE;
                targetHeight = (int) ((options.outHeight * PICTURE_SIZE) / ((float) options.outWidth));
            } else {
                targetWidth = (int) ((options.outWidth * PICTURE_SIZE) / ((float) options.outHeight));
                targetHeight = PICTURE_SIZE;
            }
        }

        // The decoded bitmap may not match the target size exactly, so the matrix scale below
        // corrects it to targetWidth x targetHeight.
        Bitmap picture = ImageUtils.decodeUri(activity, pictureUri, targetWidth, targetHeight);

        Matrix matrix = new Matrix();
        matrix.postScale(targetWidth / (float) picture.getWidth(), targetHeight / (float) picture.getHeight());
        // Rotation is applied after scaling, so a 90° or 270° photo ends up with width and height
        // swapped, for example 1504x1128 becoming 1128x1504.
        matrix.postRotate(angle);

        picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);

        Log.d(TAG, "picture: " + picture.getWidth() + "x" + picture.getHeight());
        File compressedPicture = File.createTempFile(COMPRESSED, JPEG, activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        picture.compress(Bitmap.CompressFormat.JPEG, 70, new FileOutputStream(compressedPicture));

        return compressedPicture;
    }


    /**
     * Maps the EXIF orientation to degrees clockwise. Only the three pure rotations are
     * recognised; normal, flipped or missing orientation all give 0.
     */
    private float getImageRotation(File copyPicture) throws IOException {
        ExifInterface ei = new ExifInterface(copyPicture.getAbsolutePath());
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        Log.d("orientation", orientation + "");
        float angle = 0;

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: {
                angle = 90;
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_180: {
                angle = 180;
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_270: {
                angle = 270;
                break;
            }
        }
        Log.d("angle", angle + "");
        return angle;
    }


    /**
     * Copies the stream to dst in 4 KB chunks. The output is closed even on failure, but the input
     * stream stays open for the caller to close.
     */
    private void copyFile(InputStream in, File dst) throws IOException {
        OutputStream out = new FileOutputStream(dst);
        // Transfer bytes from in to out
        try {
            byte[] buf = new byte[1024 * 4];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            out.close();
        }
    }


    /**
     * Otto delivers every finished request here; only ADD_POST and UPLOAD_PHOTO are handled and
     * other types are ignored.
     */
    @Subscribe
    public void onEventRequestFinished(EventRequestFinished event) {
        if (event.getType() == RequestType.ADD_POST) {
            handleAddPost(event);
        } else if (event.getType() == RequestType.UPLOAD_PHOTO) {
            handleUploadPhoto(event);
        }
    }

    private void handleUploadPhoto(EventRequestFinished event) {
        // The count is taken back for failed uploads too, so a failure still re-enables the
        // buttons once it was the last pending upload.
        if (uploading.decrementAndGet() == 0) {
            readyForUpload();
        }

        if (event.isSuccess()) {
            Photo photo = ((Photo) event.getResponse());
            // The server URL replaces the local entry for the same file, and getUrls later
            // includes that URL in the post.
            thumbnailAdapter.update(photo.getFile(), photo.getUrl());
        } else {
            handleUploadError(event.getError());
        }
    }

    /**
     * Auth errors are left to BeekeeperBoard. Any other error is shown on the UI thread: a
     * FileVolleyError offers a retry dialog for its file, and anything else shows a toast.
     */
    private void handleUploadError(final Exception exception) {
        if (!BeekeeperBoard.handleAuthError(exception)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    exception.printStackTrace();
                    if (exception instanceof FileVolleyError) {
                        showUploadFailedDialog(((FileVolleyError) exception).getFile());
                    } else {
                        Toast.makeText(BeekeeperStreamAddPost.this.activity, ErrorUtils.getErrorMessage(exception), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Retry re-uploads the same compressed file. Cancel removes the photo from the adapter, so its
     * URL is not sent with the post.
     */
    public void showUploadFailedDialog(final File file) {
        final UploadPhoto photo = thumbnailAdapter.getUploadPhoto(file);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ImageView thumbnail = new ImageView(getActivity());
        thumbnail.setImageBitmap(photo.getBitmap());
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

        builder.setView(thumbnail)
                .setMessage(getString(R.string.error_photo_upload))
                .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        retryUploadPicture(file);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                thumbnailAdapter.remove(photo);
                dialog.dismiss();
            }
        }).create().show();

        // Layout params are read only after show(), once the dialog has placed the image in its
        // container, which this code casts to FrameLayout params. The image is sized to twice the
        // thumbnail size.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) thumbnail.getLayoutParams();
        params.height = 2 * thumbnailAdapter.getThumbnailHeight();
        params.width = 2 * thumbnailAdapter.getThumbnailWidth();
        params.gravity = Gravity.CENTER;
        thumbnail.setLayoutParams(params);
    }

    private void handleAddPost(EventRequestFinished event) {
        // On success the post goes to BeekeeperBoard, the fields are cleared and the fragment
        // navigates back. On a non-auth failure the overlay is dismissed and an error toast
        // appears, while the typed text stays.
        if (event.isSuccess()) {

            // close keyboard
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            beekeeperFragment.dismissOverlays();

            BeekeeperBoard.addPost((Post) event.getResponse());

            editTitle.setText("");
            editText.setText("");

            beekeeperFragment.onBackPressed();
        } else {
            if (!BeekeeperBoard.handleAuthError(event.getError())) {
                beekeeperFragment.dismissOverlays();
                hideSoftInput();
                Toast.makeText(activity, ErrorUtils.getErrorMessage(event.getError()), Toast.LENGTH_LONG).show();
            }
        }
    }

}
