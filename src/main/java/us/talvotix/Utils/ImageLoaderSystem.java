/*
 * Sets up the Universal Image Loader singleton with a configuration and default display options,
 * each built lazily once and then reused. init is package-private and must run before images are
 * displayed through getInstance, because the loader refuses to work uninitialised.
 */
package us.talvotix.Utils;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class ImageLoaderSystem {
    private static ImageLoaderConfiguration imageLoaderConfiguration;
    private static DisplayImageOptions options;

    private ImageLoaderSystem() {

    }

    static void init(Context cntx) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(getImageLoaderConfiguration(cntx));
    }

    private static ImageLoaderConfiguration getImageLoaderConfiguration(Context context) {
        // Built once per process; later calls return the same configuration even when given
        // another context.
        if (imageLoaderConfiguration == null) {
            File cacheDir = StorageUtils.getCacheDirectory(context);
            ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
            // The maximum age is given in seconds: 60 × 60 × 24 × 14 = 1209600, so cached files
            // older than 14 days are discarded.
            builder.diskCache(new LimitedAgeDiskCache(cacheDir, (60 * 60 * 24) * 14L)); //14 days
            builder.diskCacheFileCount(2000);
            builder.defaultDisplayImageOptions(getDisplayImageOptions());

            imageLoaderConfiguration = builder.build();
        }

        return imageLoaderConfiguration;
    }

    public static DisplayImageOptions getDisplayImageOptions() {
        if (options == null) {
            // Images are cached in memory and on disk. NONE_SAFE leaves them unscaled unless they
            // exceed the maximum texture size.
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.NONE_SAFE)
                    .build();
        }

        return options;
    }

    public static ImageLoader getInstance() {
        return ImageLoader.getInstance();
    }
}
