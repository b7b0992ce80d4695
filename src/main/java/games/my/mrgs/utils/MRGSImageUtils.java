/*
 * Bitmap helpers built on BitmapFactory that decode a file at full size or with a sample size,
 * read image dimensions without decoding pixels, and fit a bitmap into a box while keeping its
 * aspect ratio. loadScaledBitmapFromFilePath ties them together. getScaleFactor picks a
 * whole-number reduction, and based on that factor and the VM heap limit the method uses either a
 * sampled decode or a full decode followed by scaleBitmap. Missing files and decode failures come
 * out as null or a zero rect.
 */
package games.my.mrgs.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import games.my.mrgs.MRGSLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class MRGSImageUtils {
    public static Bitmap getBitmap(String imagePath) {
        if (imagePath != null) {
            File imageFile = new File(imagePath);
            if (imageFile.exists()) {
                Bitmap bitmap = null;
                InputStream stream = null;
                try {
                    stream = new BufferedInputStream(new FileInputStream(imageFile));
                    // decodeStream gives null for data it can't decode, and that null is returned
                    // as it is.
                    bitmap = BitmapFactory.decodeStream(stream);
                    return bitmap;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    MRGSStreamUtils.closeSilently(stream);
                }
            }
            else {
                MRGSLog.error("MRGSAdvertising can not open bitmap file. File is not exists");
            }
        }

        return null;
    }

    /**
     * @return
     * rect with left, top, width and height
     * 0 in case of any error or invalid image path
     */
    public static Rect getBitmapSize(String imagePath){
        if (imagePath != null) {
            File imgFile = new  File(imagePath);
            if(imgFile.exists()){
                try {
                    BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
                    bmpOptions.inJustDecodeBounds = true;
                    // inJustDecodeBounds fills only outWidth and outHeight without allocating
                    // pixels. A decode error leaves them at -1, which gives the zero rect.
                    BitmapFactory.decodeFile(imagePath, bmpOptions);

                    int bmpWidth = Math.max(bmpOptions.outWidth, 0);
                    int bmpHeight = Math.max(bmpOptions.outHeight, 0);
                    return new Rect(0, 0, bmpWidth, bmpHeight);
                } catch (Throwable e) {
                }
            }
        }
        return new Rect(0,0,0,0);
    }


    public static long getScaleFactor(int imageWidth, int imageHeight, int maxWidth, int maxHeight) {
        // Takes the larger of the height and width ratios, rounded down. A 4000x3000 image with a
        // 1000x1000 limit gives max(3.0, 4.0) = 4; an image already within the limit gives 0.
        return Math.round(Math.floor(Math.max((float)imageHeight / maxHeight, (float)imageWidth / maxWidth)));
    }

    public static Bitmap getScaledBitmap(String path, int scaleDownFactor) {
        if(path != null) {
            File imageFile = new File(path);

            if(imageFile.exists()) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    // BitmapFactory treats a sample size of 1 or less as 1 and rounds other values
                    // down to a power of two, so a factor of 3 decodes at half size.
                    options.inSampleSize = scaleDownFactor;

                    return BitmapFactory.decodeFile(path, options); // ARGB_8888 format
                }
                catch (Throwable e) {
                    MRGSLog.error("getScaledBitmap", e);
                }
            }
        }

        return null;
    }

    public static Bitmap loadScaledBitmapFromFilePath(String filePath, int bounderWidth, int bounderHeight, int maxWidth, int maxHeight) {
        final Runtime runtime = Runtime.getRuntime();
        final long maxMemory = runtime.maxMemory(); // max memory that VM can allocate is maxMemory
        Bitmap bitmap = null;

        try {
            // bounderWidth and bounderHeight are passed as the image size, and maxWidth and
            // maxHeight as the limit.
            int scaleFactor = (int) getScaleFactor(bounderWidth, bounderHeight, maxWidth, maxHeight);

            // A heap limit below 68,000,000 bytes or a factor of at least 2 takes a single decode
            // with inSampleSize and no exact fit. Otherwise the image is decoded whole and then
            // scaled to fit maxWidth by maxHeight.
            if (maxMemory < 68000000L || scaleFactor >= 2) {
                return getScaledBitmap(filePath, scaleFactor);
            } else {
                bitmap = getBitmap(filePath);
                if (bitmap != null) {
                    return scaleBitmap(bitmap, maxWidth, maxHeight);
                } else
                    return null; // file is missing or can't be decoded
            }
        } catch (OutOfMemoryError error) {
            // After requesting a collection, returns bitmap: the full-size decode if getBitmap
            // finished before scaling ran out of memory, otherwise null.
            System.gc();
            return bitmap;
        }
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int bounderWidth, int bounderHeight) {
        return scaleBitmap(bitmap, bounderWidth, bounderHeight, false);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int bounderWidth, int bounderHeight, boolean sizeUpIfNeeded) {
        final float bitmapWidth = bitmap.getWidth();
        final float bitmapHeight = bitmap.getHeight();

        // The smaller ratio keeps the aspect ratio and makes both sides fit. A 400x200 bitmap in a
        // 100x100 box gives min(0.5, 0.25) = 0.25 and a 100x50 result. A 50x50 bitmap in the same
        // box is scaled up by 2 whatever the flag is.
        final float scale = Math.min(bounderHeight / bitmapHeight, bounderWidth / bitmapWidth);
        final float scaledWidth = bitmapWidth * scale;
        final float scaledHeight = bitmapHeight * scale;
        // The boolean goes to createScaledBitmap's filter argument, which selects bilinear
        // filtering; the sizes are truncated to whole pixels.
        bitmap = Bitmap.createScaledBitmap(bitmap, (int) scaledWidth, (int) scaledHeight, sizeUpIfNeeded);

        return bitmap;
    }
}
