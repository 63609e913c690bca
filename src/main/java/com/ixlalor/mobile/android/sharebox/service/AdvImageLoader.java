package com.ixlalor.mobile.android.sharebox.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Shows the server's thumbnails and previews in image views through Universal Image Loader. Every
 * image is kept in the memory cache; fadeIn fades the image in, cacheOnDisc also keeps it on disc.
 */
public class AdvImageLoader {

    private final ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * The images are fetched with the headers (sign-in, cookies) of the app's other requests.
     */
    public AdvImageLoader(Context context, final AdvHttpRequester advHttpRequester) {
        if ( !imageLoader.isInited() ) {
            imageLoader.init(new ImageLoaderConfiguration.Builder(context).imageDownloader(new BaseImageDownloader(context) {
                @Override
                protected HttpURLConnection createConnection(String url) throws IOException {
                    final HttpURLConnection connection = super.createConnection(url);
                    for ( final Map.Entry<String, String> header : advHttpRequester.computeHeaders().entrySet() ) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    return connection;
                }
            }).build());
        }
    }

    public ImageLoader getNative() {
        return imageLoader;
    }

    public void cancelImageLoading(ImageView imageView) {
        imageLoader.cancelDisplayTask(imageView);
    }

    public boolean isInCacheMemory(String url) {
        return url != null && !MemoryCacheUtil.findCachedBitmapsForImageUri(url, imageLoader.getMemoryCache()).isEmpty();
    }

    /**
     * Shows the image of a gallery tile; defaultResId (0: none) stands while it loads and when it
     * is missing.
     */
    public void displayImage(String url, Object bean, ImageView imageView, int defaultResId, boolean fadeIn,
            boolean cacheOnDisc) {
        imageLoader.displayImage(url, imageView, options(defaultResId, fadeIn, cacheOnDisc));
    }

    /**
     * Shows the image with the icon in loadingScale and the progress bar while it loads, then the
     * image in loadedScale.
     */
    public void displayImage(String url, Object bean, final ImageView imageView, int iconRes,
            final ProgressBar progressBar, boolean fadeIn, boolean cacheOnDisc, final ImageView.ScaleType loadingScale,
            final ImageView.ScaleType loadedScale) {
        imageLoader.displayImage(url, imageView, options(iconRes, fadeIn, cacheOnDisc),
                new ProgressListener(progressBar, null) {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                        imageView.setScaleType(loadingScale);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        imageView.setScaleType(loadedScale);
                        super.onLoadingComplete(imageUri, view, loadedImage);
                    }
                });
    }

    /**
     * Shows the image on the given background colour, with the progress bar while it loads; the
     * listener hears the outcome once the image is set.
     */
    public void displayImage(String url, Object bean, ImageView imageView, int iconRes, int backgroundColorRes,
            ProgressBar progressBar, boolean fadeIn, boolean cacheOnDisc, ImageLoadingListener listener) {
        imageView.setBackgroundResource(backgroundColorRes);
        imageLoader.displayImage(url, imageView, options(iconRes, fadeIn, cacheOnDisc),
                new ProgressListener(progressBar, listener));
    }

    private DisplayImageOptions options(int defaultResId, boolean fadeIn, boolean cacheOnDisc) {
        return new DisplayImageOptions.Builder().showStubImage(defaultResId).showImageForEmptyUri(defaultResId)
                .showImageOnFail(defaultResId).cacheInMemory(true).cacheOnDisc(cacheOnDisc)
                .displayer(fadeIn ? new FadeInBitmapDisplayer(200) : new SimpleBitmapDisplayer()).build();
    }

    /** Shows the progress bar while an image loads, then passes the outcome on. */
    private static class ProgressListener extends SimpleImageLoadingListener {
        private final ProgressBar progressBar;
        private final ImageLoadingListener next;

        ProgressListener(ProgressBar progressBar, ImageLoadingListener next) {
            this.progressBar = progressBar;
            this.next = next;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            progressBar.setVisibility(View.GONE);
            if ( next != null ) {
                next.onLoadingComplete(imageUri, view, loadedImage);
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            progressBar.setVisibility(View.GONE);
            if ( next != null ) {
                next.onLoadingFailed(imageUri, view, failReason);
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
