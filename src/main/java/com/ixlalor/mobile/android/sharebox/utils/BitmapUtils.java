/*
 * Builds small JPEG previews of local photos and videos and offers related bitmap helpers. For
 * photos, generateImageThumbnail decodes a downsampled copy, fits it into a square box, turns it
 * to match the EXIF orientation and writes it at JPEG quality 80. For videos,
 * generateVideoThumbnail grabs one frame through MediaMetadataRetriever, scales it to a target
 * width and writes it the same way. Failures are logged and reported as a false return rather than
 * thrown. The other static helpers look up the media store's own thumbnail path, build a grayscale
 * filter and compute decode sample sizes, and no state is shared between calls.
 */
package com.ixlalor.mobile.android.sharebox.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.OrientationEventListener;

import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.service.localgallery.LocalGalleryAlbum;
import com.ixlalor.mobile.android.sharebox.service.localgallery.LocalGalleryItem;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class to generate thumbnails or other resize process for preview in the gallery.
 */
public class BitmapUtils {

    private static final String TAG = BitmapUtils.class.getSimpleName();

    /**
     * Pixel widths for thumbnails of increasing size; PREVIEW_WIDTH below is the largest of these
     * constants.
     */
    public static final int THUMBNAIL_WIDTH = 120;
    public static final int MEDIUM_THUMBNAIL_WIDTH = 240;
    public static final int MEDIUM_LARGE_THUMBNAIL_WIDTH = 500;

    public static final int PREVIEW_WIDTH = 750;

    /**
     * Extracts a frame of the video, scales it to the given width and saves it as JPEG into the target file.
     * 
     * @return true if the thumbnail was written
     * @throws IOException
     */
    @SuppressWarnings("deprecation")
    public static boolean generateVideoThumbnail(final FileDescriptor fd, final File target, final int maxWidth)
            throws IOException {
        // Declared outside the try so the finally block can release it even when setDataSource or
        // frame extraction fails.
        MediaMetadataRetriever metadataRetriever = null;
        try {
            metadataRetriever = new MediaMetadataRetriever();
            metadataRetriever.setDataSource(fd);
            // The duration comes back as a string of milliseconds, or null when the container has
            // none; a null duration skips straight to returning false without writing anything.
            final String duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                final int durationInt = Integer.parseInt(duration);
                final Bitmap bitmap;
                // Videos shorter than 10000 ms are sampled from their start, longer ones at 10 s (in µs).
                if (durationInt >= 10000) {
                    // OPTION_NEXT_SYNC picks the first key frame at or after the requested time,
                    // so the frame can land somewhat later than 10 s.
                    bitmap = metadataRetriever.getFrameAtTime(10000L * 1000,
                            MediaMetadataRetriever.OPTION_NEXT_SYNC);
                } else {
                    bitmap = metadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_NEXT_SYNC);
                }
                // If no frame could be extracted the bitmap is null and scale throws, which the
                // outer catch turns into a false return.
                final Bitmap thumbnail = scale(bitmap, maxWidth);
                if (thumbnail != null) {
                    FileOutputStream oStream = null;
                    try {
                        oStream = new FileOutputStream(target);
                        // Quality 80 matches saveBitmap, so image and video thumbnails are encoded
                        // alike.
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, oStream);
                        ShareBoxLogger.i(TAG, "resized bitmap (" + thumbnail.getWidth() + "x" + thumbnail.getHeight()
                                + ") to file " + target);
                        return true;
                    } catch (Exception e) {
                        // A write failure falls through to return false after the stream is
                        // closed.
                        ShareBoxLogger.e(TAG, e.getMessage(), e);
                    } finally {
                        IOUtils.closeQuietly(oStream);
                    }
                }
            }
            return false;
        } catch (Exception ex) {
            ShareBoxLogger.w(TAG, "error while generating thumbnails", ex);
        } finally {
            // release frees the retriever's native resources on every path, including the early
            // true return.
            if (metadataRetriever != null) {
                metadataRetriever.release();
            }
        }
        return false;
    }

    public static boolean generateVideoThumbnail(final File videoFile, final File targetFile, final int maxWidth)
            throws IOException {
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            // The descriptor must stay open while the retriever reads from it, so the finally
            // block closes it only after the delegate call has returned.
            parcelFileDescriptor = ParcelFileDescriptor.open(videoFile, ParcelFileDescriptor.MODE_READ_ONLY);
            final FileDescriptor fd = parcelFileDescriptor.getFileDescriptor();
            return generateVideoThumbnail(fd, targetFile, maxWidth);
        } catch (FileNotFoundException e) {
            // A missing or unreadable video yields false rather than an exception.
            ShareBoxLogger.e(TAG, "Error while generating video thumbnail from file " + videoFile.getAbsolutePath(), e);
        } finally {
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * Decodes the image in two passes, first only its bounds and then the pixels at a reduced
     * sample size, and finally scales the result to fit within a widthAndHeight square while
     * keeping its aspect ratio. Returns null when the file can't be decoded.
     */
    private static Bitmap createThumbnail(final File image, final int widthAndHeight) throws IOException {

        InputStream stream = null;
        try {
            stream = new FileInputStream(image);
        } catch (Throwable t) {
            IOUtils.closeQuietly(stream);
            throw t;
        }
        BitmapFactory.Options options;
        try {
            options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels; it
            // consumes the stream, which is why that stream is closed and a fresh one opened for
            // the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
        } catch (Throwable t) {
            IOUtils.closeQuietly(stream);
            throw t;
        }
        int imageWidth = 0;
        int imageHeight = 0;
        try {
            imageWidth = options.outWidth;
            imageHeight = options.outHeight;
            stream = new FileInputStream(image);
        } catch (Throwable t) {
            IOUtils.closeQuietly(stream);
            throw t;
        }
        try {
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            // Integer ratio of the larger side to the box, e.g. 4000x3000 into 120 gives max(33,
            // 25) = 33; for an image smaller than the box it is 0, which BitmapFactory treats like
            // 1.
            options2.inSampleSize = Math.max(imageWidth / widthAndHeight, imageHeight / widthAndHeight);
            final Bitmap source = BitmapFactory.decodeStream(stream, null, options2);

            if (source == null) {
                return null;
            }

            Matrix matrix = new Matrix();
            RectF src = new RectF(0, 0, source.getWidth(), source.getHeight());
            RectF dst = new RectF(0, 0, widthAndHeight, widthAndHeight);
            // A CENTER fit scales uniformly by the smaller of the two box ratios, e.g. a 121x90
            // decode into 120 gives min(120/121, 120/90) ≈ 0.992.
            matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

            float[] values = new float[9];
            // values[0] and values[4] are the matrix's X and Y scale factors, equal here because
            // the fit is uniform; the 121x90 example becomes 120x89, and Math.max(1, ...) keeps a
            // very thin image from getting a zero dimension.
            matrix.getValues(values);

            // resize bitmap
            return Bitmap.createScaledBitmap(source, Math.max(1, (int) (values[0] * source.getWidth())),
                    Math.max(1, (int) (values[4] * source.getHeight())), true);
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 80 and returns compress's own success flag; the target
     * is created or overwritten, and the stream is closed even when compress throws.
     */
    private static boolean saveBitmap(final Bitmap bitmap, final File dest) throws FileNotFoundException {
        FileOutputStream oStream = null;
        try {
            oStream = new FileOutputStream(dest);
            final boolean res = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, oStream);
            ShareBoxLogger.i(TAG, "resized bitmap (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ") to file "
                    + dest + " : " + res);
            return res;
        } finally {
            IOUtils.closeQuietly(oStream);
        }
    }

    /**
     * Runs createThumbnail, rotateBitmapIfNecessary and saveBitmap in that order, so rotation
     * works on the small bitmap rather than the full image. maxWidth becomes the edge of a square
     * box, so it bounds the height too. A decode failure, IO error or OutOfMemoryError each end in
     * false.
     */
    public static boolean generateImageThumbnail(final File image, final File target, final int maxWidth) {
        try {
            final Bitmap thumbnail = createThumbnail(image, maxWidth);
            if (thumbnail == null) {
                return false;
            }
            final Bitmap rotatedBitmap = rotateBitmapIfNecessary(image, thumbnail);
            if (rotatedBitmap == null) {
                return false;
            }
            return saveBitmap(rotatedBitmap, target);
        } catch (IOException e) {
            ShareBoxLogger.e(TAG, e.getMessage(), e);
        } catch (OutOfMemoryError e) {
            ShareBoxLogger.e(TAG, "Out of memory while generating image thumbnail to size " + maxWidth + "px", e);
        }
        return false;
    }

    /**
     * Applies the EXIF orientation tag as a turn of 90, 180 or 270 degrees. ORIENTATION_NORMAL
     * returns the input unchanged; a missing tag (-1) or any other value, such as a mirrored
     * orientation, leaves the matrix as identity, so the result is an unrotated copy. If the EXIF
     * data can't be read, the input bitmap is returned.
     */
    private static Bitmap rotateBitmapIfNecessary(final File image, Bitmap bitmap) {
        try {
            ExifInterface ei = new ExifInterface(image.getPath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

            Matrix matrix = new Matrix();
            switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                return bitmap;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            }
            // A 90 or 270 degree turn swaps width and height, e.g. 120x89 becomes 89x120.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            ShareBoxLogger.w(TAG, "Error while getting exif information", e);
        }
        return bitmap;
    }

    /**
     * Resizes to exactly width pixels wide while keeping the aspect ratio. The target height is
     * first truncated to whole pixels and then turned back into a factor, e.g. 1920x1080 to 240
     * gives xScale 0.125 and height (int)(1080 / 8) = 135, so heightScale = 135 / 1080 = 0.125.
     */
    public static Bitmap scale(final Bitmap source, final int width) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        float xScale = ((float) width) / source.getWidth();
        float heightScale = (int) (source.getHeight() / (source.getWidth() / ((float) width)));
        heightScale /= source.getHeight();

        // Create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // Resize the bit map
        matrix.postScale(xScale, heightScale);
        // Recreate the new Bitmap
        return Bitmap.createBitmap(source, 0, 0, sourceWidth, sourceHeight, matrix, true);
    }

    /**
     * Saturation 0 removes all color, so anything drawn with this filter appears in gray tones.
     */
    public static ColorMatrixColorFilter getGrayScaleColorFilter() {
        final ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        return new ColorMatrixColorFilter(colorMatrix);
    }

    /**
     * Asks the media store for the MINI_KIND thumbnail row matching the item's id, choosing the
     * image or the video thumbnail table by item.type; any type other than IMG goes to the video
     * table. The DATA column of the first row holds the thumbnail's file path.
     */
    public static String getThumbnailPath(final Context context, final LocalGalleryItem item) {
        Cursor cursor = null;
        try {
            if (item.type == LocalGalleryAlbum.LocalGalleryType.IMG) {
                cursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null,
                        MediaStore.Images.Thumbnails.IMAGE_ID + " = " + item.id + " AND "
                                + MediaStore.Images.Thumbnails.KIND + " = "
                                + MediaStore.Images.Thumbnails.MINI_KIND, null, null);
            } else {
                cursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, null,
                        MediaStore.Video.Thumbnails.VIDEO_ID + " = " + item.id + " AND "
                                + MediaStore.Video.Thumbnails.KIND + " = "
                                + MediaStore.Images.Thumbnails.MINI_KIND, null, null);
            }
            // No row means the store has no thumbnail for this item, and the item's own path is
            // returned below.
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // default returns the original file
        return item.path;
    }

    /**
     * Buckets a device angle in degrees into 0, 90, 180 or 270 with 45-degree borders, e.g. 100
     * gives 90, 200 gives 180, and both 330 and 20 give 0. ORIENTATION_UNKNOWN counts as 0, and
     * angles of 360 or more wrap through the modulo first.
     */
    private static int orientationToRotateDegree(final int orientation) {
        int orientationFound = orientation;
        if (orientationFound == OrientationEventListener.ORIENTATION_UNKNOWN) {
            /* Unknown orientation is handled as 0 */
            orientationFound = 0;
        }
        orientationFound %= 360;
        int rotateDegree = 0;
        if (orientationFound >= 45) {
            /* Right side up */
            if (orientationFound < 135) {
                rotateDegree = 90;
                /* Upside down */
            } else if (orientationFound < 225) {
                rotateDegree = 180;
                /* Left side up */
            } else if (orientationFound < 315) {
                rotateDegree = 270;
            }
        }
        return rotateDegree;
    }

    /**
     * Returns the optimal size.
     * 
     * @param options
     *            Bitmap options
     * @param requiredWidth
     * @param requiredHeight
     * 
     * @return Optimal size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int requiredWidth, int requiredHeight) {
        // An image already within both bounds keeps a sample size of 1.
        int inSampleSize = 1;

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > requiredHeight || width > requiredWidth) {
            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = Math.round((float) height / (float) requiredHeight);
            final int widthRatio = Math.round((float) width / (float) requiredWidth);

            // Choose the smallest ratio as inSampleSize value, this will
            // guarantee final image with desired height
            // or width are greater the requested height or width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }
}
