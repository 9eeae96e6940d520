/*
 * Keeps the photos chosen for upload and shows them as fixed-size thumbnails in a FlowLayout.
 * addUri admits at most eight distinct source Uris. add decodes a local file to a thumbnail-sized
 * bitmap and indexes the photo by that file, and update attaches a url to that photo and then
 * deletes the file. Thumbnails without a url are faded and do nothing when tapped. With a url they
 * fade in, and a tap opens a confirm dialog whose yes button calls remove, which drops the photo
 * from all three collections.
 */
package ch.beekeeper.sdk.ui.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ch.beekeeper.sdk.core.model.UploadPhoto;
import ch.beekeeper.sdk.core.utils.ImageUtils;
import ch.beekeeper.sdk.ui.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class ThumbnailAdapter extends FlowLayoutAdapter {

    private final static String TAG = ThumbnailAdapter.class.getSimpleName();

    private Context context;
    private int width;
    private int height;
    /**
     * Display order; getItemView and getUrls read by index.
     */
    private ArrayList<UploadPhoto> photos;
    /**
     * Lookup from local file to photo, used by update, getUploadPhoto and remove.
     */
    private HashMap<File, UploadPhoto> files;
    /**
     * Source Uris counted against the eight-photo limit in addUri.
     */
    private HashSet<Uri> uris;

    public ThumbnailAdapter(Context context) {
        super();
        this.photos = new ArrayList<>();
        this.files = new HashMap<>();
        this.uris = new HashSet<>();
        this.context = context;
        this.height = context.getResources().getDimensionPixelSize(R.dimen.beekeeper_thumbnail_height);
        // Thumbnails are 4:3. For example, a height of 90 px gives a width of (int)(90 * 4/3) =
        // 120.
        this.width = (int) (this.height * (4f / 3f));
    }

    @Override
    public View getItemView(View view, ViewGroup container, int position) {
        ImageView imageView = (ImageView) view;
        if (imageView == null) {
            imageView = new ImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            // These margins are raw pixels, not dp.
            params.setMargins(2, 0, 2, 0);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The Boolean tag is cast unconditionally further down, so any view passed back in
            // must be one created here.
            imageView.setTag(true);
        }
        UploadPhoto photo = photos.get(position);
        imageView.setImageBitmap(photo.getBitmap());
        // A photo without a url is drawn at 0.2 alpha and has no delete listener. On the first
        // bind after its url is set, it fades from 0.2 to 1 over 500 ms; the tag then turns false
        // so later binds skip the fade. Every bind with a url gets the delete listener of the
        // photo now bound.
        if (!TextUtils.isEmpty(photo.getUrl())) {
            boolean animate = (Boolean) imageView.getTag();
            imageView.setAlpha(1f);
            if (animate) {
                Animation anim = new AlphaAnimation(0.2f, 1.0f);
                anim.setDuration(500);
                anim.setFillAfter(true);
                imageView.startAnimation(anim);
                imageView.setTag(false);
            }
            imageView.setOnClickListener(new ThumbnailClickListener(photo));
        } else {
            imageView.setAlpha(0.2f);
            imageView.setTag(true);
            imageView.setOnClickListener(null);
        }
        return imageView;
    }

    @Override
    public View getAbbreviationView(ViewGroup container) {
        return null;
    }

    @Override
    public synchronized int getCount() {
        return photos.size();
    }

    public boolean addUri(Uri uri) {
        // Returns false when eight Uris are already stored or when this Uri is already present.
        // With eight stored, the && skips the add, so the set is left unchanged.
        return uris.size() < 8 && uris.add(uri);
    }

    /**
     * Collects the photos' urls in display order, so entries line up with the thumbnails.
     */
    public String[] getUrls() {
        String[] list = new String[photos.size()];
        for (int i = 0; i < files.size(); i++) {
            list[i] = photos.get(i).getUrl();
        }
        return list;
    }

    /**
     * Decodes the file into a bitmap bounded by the thumbnail size. If the read fails, the
     * exception is only printed and no photo is added, but dataChanged still runs. The uri is kept
     * with the photo so that remove can free its place in uris.
     */
    public synchronized void add(File file, Uri uri) {
        try {
            UploadPhoto photo = new UploadPhoto(ImageUtils.decodeUri(context, Uri.fromFile(file), width, height), uri, file);
            photos.add(photo);
            files.put(file, photo);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        dataChanged();
    }

    /**
     * The key must be a file passed to add earlier; otherwise files.get returns null and the call
     * throws. The file is deleted only after the url is stored. The photo keeps the File
     * reference, which remove still uses as the map key.
     */
    public synchronized void update(File key, String value) {
        files.get(key).setUrl(value);
        dataChanged();
        key.delete();
    }

    /**
     * Clears the photo from all three collections, so its Uri no longer counts toward the
     * eight-Uri limit.
     */
    public synchronized void remove(UploadPhoto photo) {
        files.remove(photo.getFile());
        uris.remove(photo.getUri());
        photos.remove(photo);
        dataChanged();
    }

    /**
     * Created for each bind, so a recycled thumbnail view always deletes the photo it shows now.
     */
    private class ThumbnailClickListener implements View.OnClickListener {

        private UploadPhoto photo;

        public ThumbnailClickListener(UploadPhoto photo) {
            this.photo = photo;
        }

        @Override
        public void onClick(View v) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            ImageView imageView = new ImageView(context);
            imageView.setImageDrawable(((ImageView)v).getDrawable());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            builder.setView(imageView)
                    .setMessage(context.getString(R.string.warning_confirm_delete_img))
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            remove(photo);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
            // Layout params exist only after the dialog is shown, so resizing to twice the
            // thumbnail size has to come after show(). The cast assumes the dialog hosts the view
            // in a FrameLayout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            params.height = 2 * height;
            params.width = 2 * width;
            params.gravity = Gravity.CENTER;
            imageView.setLayoutParams(params);
        }
    }

    public UploadPhoto getUploadPhoto(File file) {
        return files.get(file);
    }

    public int getThumbnailHeight() {
        return this.height;
    }

    public int getThumbnailWidth() {
        return this.width;
    }
}
