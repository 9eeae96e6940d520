/*
 * Singleton that sets up two Universal Image Loader instances and uploads image files through
 * Volley. The general loader shows stream images and photos, and AvatarImageLoader shows avatars
 * under a 30-minute age limit. Each display call builds its own DisplayImageOptions with memory
 * and disk caching and a 200 ms fade-in; stream images can be blurred, cropped and rounded, and
 * round avatars are cut to a circle. Uploads send an ImageUploadRequest whose JSON reply is parsed
 * into a Photo, and FileUploadListener forwards the result or error to the bus with the request
 * type. bus, defaultHeader and requestQueue are set only by field injection after construction, so
 * upload methods work only once injection has run.
 */
package ch.beekeeper.sdk.core.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import ch.beekeeper.sdk.core.bus.IBusSystem;
import ch.beekeeper.sdk.core.model.Photo;
import ch.beekeeper.sdk.core.model.Stream;
import ch.beekeeper.sdk.core.network.parser.JsonParser;
import ch.beekeeper.sdk.core.utils.AvatarImageLoader;
import ch.beekeeper.sdk.core.utils.ImageUtils;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LimitedAgeMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BeekeeperImageLoader {
    private static final String TAG = BeekeeperImageLoader.class.getSimpleName();

    @Inject
    IBusSystem bus;

    @Inject
    DefaultHeader defaultHeader;

    @Inject
    RequestQueue requestQueue;

    @Inject
    Context context;

    @Inject
    BeekeeperUrl beekeeperUrl;

    @Inject
    public BeekeeperImageLoader(Context context, BeekeeperUrl beekeeperUrl) {
        this.context = context;
        this.beekeeperUrl = beekeeperUrl;

        /*
         * init the universal image loader with default options
         */
        File cacheDir = StorageUtils.getCacheDirectory(context);
        // Memory cache limited to 10 MiB and evicting the least used bitmaps; the disk cache has
        // no size or age limit.
        ImageLoaderConfiguration imageConfig = new ImageLoaderConfiguration.Builder(context)
            .memoryCache(new UsingFreqLimitedMemoryCache(10 * 1024 * 1024)) // 10 MiB memory, max size
            .diskCache(new UnlimitedDiscCache(cacheDir))
            .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
            .build();

        ImageLoader.getInstance().init(imageConfig);
        imageLoader = ImageLoader.getInstance();

        /*
         * init the avatar loader
         */

        File avatarCacheDir = StorageUtils.getCacheDirectory(context);
        // Avatar cache directory comes from the same StorageUtils call as the general cache
        // directory.
        ImageLoaderConfiguration avatarConfig = new ImageLoaderConfiguration.Builder(context)
            .memoryCache(new LimitedAgeMemoryCache(new UsingFreqLimitedMemoryCache(10 * 1024), 60 * 30)) // 10 KiB memory, max age of an cache entry 30 minutes
            .diskCache(new LimitedAgeDiscCache(avatarCacheDir, 60 * 30)) // 30 minutes
            .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
            .build();

        AvatarImageLoader.getInstance().init(avatarConfig);
        avatarLoader = AvatarImageLoader.getInstance();
    }

    public void uploadAvatar(File photoFile) {
        String path = beekeeperUrl.avatar;

        // Avatars go to the avatar URL under form field "file", pictures to the photo URL under
        // "photo"; the RequestType tells bus subscribers which kind finished.
        upload("file", photoFile, path, RequestType.UPLOAD_AVATAR);
    }

    public void uploadPicture(File photoFile) {
        String path = beekeeperUrl.photo;

        upload("photo", photoFile, path, RequestType.UPLOAD_PHOTO);
    }

    private void upload(String name, File file, String url, RequestType type) {
        // A new JsonParser and listener are made for each upload, and the injected defaultHeader
        // adds the common headers.
        ImageUploadRequest<Photo> request = new ImageUploadRequest<>(name, file, url, new FileUploadListener(file, type),
                                                                     new JsonParser<>(Photo.class), defaultHeader);
        requestQueue.add(request);
    }

    /*
     * Universal Image Loader
     */
    ImageLoader imageLoader;

    public void getStreamImage(final Stream stream, final ImageView view, final float cornerRadius, final boolean blur) {
        // A null or empty image URL leaves the view with whatever it showed before.
        if (TextUtils.isEmpty(stream.getImage())) {
            return; // no image to load
        }

        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .postProcessor(new BitmapProcessor() {
                @Override
                public Bitmap process(Bitmap bitmap) {
                    // Runs on every display, after caching, so the cached bitmap stays unblurred
                    // and unrounded.
                    int blurRadius = 5;
                    if (blur) {
                        bitmap = ImageUtils.renderBlur(context, bitmap, blurRadius);
                    }

                    if (cornerRadius > 0) {
                        // The view's width and height are read when the processor runs; rounding
                        // only happens for a positive cornerRadius.
                        bitmap = ImageUtils.centerCrop(bitmap, view.getWidth(), view.getHeight());
                        bitmap = ImageUtils.roundCorners(bitmap, cornerRadius);
                    }

                    return bitmap;
                }
            })
            .displayer(new FadeInBitmapDisplayer(
                200,
                true,
                true,
                false
            ))
            .resetViewBeforeLoading(true)
            .build();

        imageLoader.displayImage(stream.getImage(), view, displayImageOptions);
    }

    /**
     * Crops to a centred square of the shorter side and rounds it with half that side as radius,
     * giving a circle; a 300x200 bitmap becomes 200x200 with radius 100.
     */
    private class RoundAvatarProcessor implements BitmapProcessor {
        @Override
        public Bitmap process(Bitmap bitmap) {
            int smallerSize = (bitmap.getHeight() < bitmap.getWidth() ? bitmap.getHeight() : bitmap.getWidth());

            Bitmap cropped = ImageUtils.centerCrop(bitmap, smallerSize, smallerSize);
            return ImageUtils.roundCorners(cropped, smallerSize / 2.0F);
        }
    }

    /*
     * Beekeeper Avatar Loader, with disk+memory cache
     */
    AvatarImageLoader avatarLoader;

    public void getAvatar(String avatarUrl, final ImageView container) {
        DisplayImageOptions displayImageOptions = createDefaultImageOptions()
            .build();

        avatarLoader.displayImage(avatarUrl, container, displayImageOptions);
    }

    public void getRoundAvatar(final String avatarUrl, final ImageView container) {
        DisplayImageOptions displayImageOptions = createDefaultImageOptions()
            .preProcessor(new RoundAvatarProcessor())
            .build();

        avatarLoader.displayImage(avatarUrl, container, displayImageOptions);
    }

    public void getPhoto(String url, ImageView view, Drawable loading, Drawable failed) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .showImageOnLoading(loading)
            .showImageOnFail(failed)
            .displayer(new FadeInBitmapDisplayer(
                200,
                true,
                true,
                false
            ))
            .build();

        view.setTag(url);
        imageLoader.displayImage(url, view, options);
    }

    /**
     * Shared base for avatar display: caching on, the same 200 ms fade-in, and the view cleared
     * before each load so an old avatar is not shown.
     */
    private DisplayImageOptions.Builder createDefaultImageOptions() {
        return new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .displayer(new FadeInBitmapDisplayer(
                200,
                true,
                true,
                false
            ))
            .resetViewBeforeLoading(true);
    }


    /**
     * Inner class so it can use the injected bus; it keeps the uploaded file to attach to both
     * outcomes.
     */
    private class FileUploadListener extends GenericRequestListener<Photo> {

        private final File file;

        public FileUploadListener(File file, RequestType type) {
            super(bus, type);
            this.file = file;
        }

        @Override
        public void onResponse(Photo response) {
            // The Photo passed on carries the local file that was uploaded.
            response.setFile(file);
            super.onResponse(response);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Errors are wrapped in FileVolleyError together with the file before going to the
            // generic handler.
            super.onErrorResponse(new FileVolleyError(error, file));
        }
    }
}
