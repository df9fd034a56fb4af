/*
 * Sets up the process-wide Universal Image Loader and shows remote images in ImageViews, hiding
 * the views while a load is in flight. The constructor builds a disk cache in an app cache
 * subfolder, assembles the configuration and calls init on the shared ImageLoader singleton. Both
 * DisplayImage overloads use the same display options and switch view visibility from the start
 * and complete callbacks of the loader.
 */
package ir.lorsarix.faran.Utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import ir.lorsarix.faran.R;

import java.io.File;
import java.io.IOException;

public class _ImageDownloader {
    File cachDir;
    ImageLoaderConfiguration imageLoaderConfigure;
    public ImageLoader imageLoader;
    DisplayImageOptions displayImageOption;

    public _ImageDownloader(Context context) {

        // The folder path is taken relative to the storage directory that StorageUtils picks for
        // this app.
        cachDir = StorageUtils.getOwnCacheDirectory(context, "بهشت/.temp");

        imageLoader = ImageLoader.getInstance();

        // The disk cache drops its least recently used images past 50 MB. Should its journal
        // fail to open, the same folder is used without a limit.
        DiskCache diskCache;
        try {
            diskCache = new LruDiscCache(cachDir, new HashCodeFileNameGenerator(), 50 * 1024 * 1024);
        } catch (IOException e) {
            e.printStackTrace();
            diskCache = new UnlimitedDiscCache(cachDir);
        }

        imageLoaderConfigure = new ImageLoaderConfiguration
                .Builder(context)
                .threadPoolSize(5)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .diskCache(diskCache)
                .diskCacheSize(50 * 1024 * 1024)
                .writeDebugLogs()
                .build();

        imageLoader.init(imageLoaderConfigure);

        // Loading starts with no delay, and fetched images are saved in the disk cache.
        displayImageOption = new DisplayImageOptions.Builder()
                .delayBeforeLoading(0)
                .cacheOnDisc(true)
                .build();
    }

    /**
     * progressBar may be null here. The failure and cancel callbacks are empty, so after either
     * one the image stays hidden and any progress bar keeps showing.
     */
    public void DisplayImage(final ImageView imageView, String url, final ProgressBar progressBar) {

        imageLoader.displayImage(url, imageView, displayImageOption, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                // INVISIBLE keeps the view's layout space, so nearby views do not move while the
                // image loads.
                imageView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                imageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    /**
     * Only imageView receives the bitmap; imageView2 and textView are only hidden and shown with
     * it. Unlike the first overload, progressBar is used without a null check here, as are the
     * other views.
     */
    public void DisplayImage(final ImageView imageView,
                             final ImageView imageView2, final TextView textView,
                             String url, final ProgressBar progressBar) {
        imageLoader.displayImage(url, imageView,
                displayImageOption,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        progressBar.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.INVISIBLE);
                        imageView2.setVisibility(View.INVISIBLE);
                        textView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        progressBar.setVisibility(View.INVISIBLE);
                        // The border background is set only after a successful load.
                        imageView.setBackgroundResource(R.drawable.list_image_view_border_shape);
                        imageView.setVisibility(View.VISIBLE);
                        imageView2.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
    }
}
