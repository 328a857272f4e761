/*
 * Decodes images from file paths, vault items and content URIs at a reduced size, turns them
 * upright using EXIF orientation, crops or scales them to a target box, and writes them out as
 * JPEG. The three size-limited decoders follow one pattern: a bounds-only pass reads the
 * dimensions, an integer inSampleSize shrinks the real decode, and createScaledBitmap trims
 * whatever sampling left above the target. Several methods recycle the bitmap they are given, or
 * one they produced along the way, so callers must use only the returned bitmap afterwards.
 */
package com.syvavan.applockandvault.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import com.syvavan.applockandvault.db.VaultItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils
{
    /**
     * Write the specified Bitmap to a file in JPG format.
     *
     * @param bitmap   The bitmap to write to a JPG file.
     * @param filePath The file to write the JPG data to.
     * @return True if successful
     */
    public static boolean saveBitmap(Bitmap bitmap, File filePath)
    {
        try
        {
            // The whole JPEG is built in memory first, at quality 100, and only then written to
            // the file.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapData = bos.toByteArray();
            try (FileOutputStream fos = new FileOutputStream(filePath)) {
                fos.write(bitmapData);
                fos.flush();
            }
            // Recycled only on success: after a true return the caller must not draw or reuse the
            // bitmap, while an exception leaves it untouched.
            bitmap.recycle();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public static Bitmap decodeRotated(String path, int width, int height)
    {
        Bitmap bitmap = decodeFileScaled(path, width, height);
        // A failed decode returns null here, so rotateBitmap never receives a null bitmap.
        if (null == bitmap)
        {
            return bitmap;
        }
        int orientation = readExifRotation(path);
        return rotateBitmap(orientation, bitmap);
    }

    public static int readExifRotation(String photoFilePath)
    {
        int orientation = 0;
        try
        {
            ExifInterface exif = new ExifInterface(photoFilePath);
            int typeFlag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);


            // Only the three pure rotations map to degrees. Normal, mirrored or transposed tags, a
            // missing tag, or an unreadable file all leave 0, which rotateBitmap treats as no
            // rotation.
            switch (typeFlag)
            {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
            }


        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return orientation;
    }

    public static Bitmap scaleAndCrop(Bitmap Source, int newWidth, int newHeight)
    {
        Bitmap bitmap;

        int sourceHeight = Source.getHeight();
        int sourceWidth = Source.getWidth();
        // When the target is at least as large as the source in both dimensions, the image is not
        // enlarged, only cropped to the target's aspect. Example: a 100x200 source with a 300x300
        // target gives ratios 3 and 1.5, so ratio 3 and a 100x100 crop at x 0, y 50.
        if ((newHeight >= sourceHeight) && newWidth >= sourceWidth)
        {
            float wRatio = (float) newWidth / sourceWidth;
            float hRatio = (float) newHeight / sourceHeight;
            if (hRatio != wRatio)
            {
                float ratio = Math.max(wRatio, hRatio);
                int cropWidth = (int) (newWidth / ratio);
                int cropHeight = (int) (newHeight / ratio);
                int x = Math.max(0, (Source.getWidth() - cropWidth) / 2);
                int y = Math.max(0, (Source.getHeight() - cropHeight) / 2);
                bitmap = Bitmap.createBitmap(Source, x, y, cropWidth, cropHeight);
            }
            else
            {
                // The aspect already matches, so the source object itself is returned, not a copy.
                bitmap = Source;
            }
        }
        else
        {
            // Example: a 400x200 source with a 100x100 target gives ratios 0.25 and 0.5. The
            // larger, 0.5, yields a 200x200 crop at x 100, y 0, which the matrix scales to
            // 100x100.
            if (newWidth < sourceWidth && newHeight < sourceHeight)
            {
                Matrix matrix = new Matrix();
                //find out the max scale we can use the source to avoid a 2nd scaling
                float wRatio = (float) newWidth / (float) sourceWidth;
                float hRatio = (float) newHeight / (float) sourceHeight;
                float ratio = Math.max(wRatio, hRatio);

                //get the crop size after the ratio has been applied.
                int cropWidth = (int) (newWidth / ratio);
                // Keeps the crop inside the source, since createBitmap throws if the region runs
                // past the source's edge.
                cropWidth = Math.min(cropWidth, sourceWidth);
                int cropHeight = (int) (newHeight / ratio);
                cropHeight = Math.min(cropHeight, sourceHeight);

                matrix.setScale(ratio, ratio);
                int x = Math.max((sourceWidth - cropWidth) / 2, 0);
                int y = Math.max((sourceHeight - cropHeight) / 2, 0);

                bitmap = Bitmap.createBitmap(Source, x, y, cropWidth, cropHeight, matrix, true);
            }
            else
            {
                // Exactly one dimension fits here, so cropToFit cuts along the other one without
                // scaling.
                bitmap = cropToFit(Source, newWidth, newHeight);
            }
        }
        return bitmap;
    }

    public static Bitmap decodeVaultItem(VaultItem vaultItem, int width, int height)
    {
        StreamUtils.BufferedInputStreamWrapper stream = null;
        Bitmap bitmap = null;
        try
        {
            // Any failure opening the file returns null before the item's width and height are
            // touched.
            stream = new StreamUtils.BufferedInputStreamWrapper(new FileInputStream(vaultItem.path));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return bitmap;
        }
        BitmapFactory.Options bo = new BitmapFactory.Options();
        bo.inJustDecodeBounds = true;
        bo.inPreferredConfig = Bitmap.Config.RGB_565;

        // Decode stream to find bounds
        BitmapFactory.decodeStream(stream, null, bo);
        // The item's original dimensions are recorded as a side effect, before any scaling and
        // even if the later decode fails.
        vaultItem.width = bo.outWidth;
        vaultItem.height = bo.outHeight;
        try
        {
            stream.close();
            // The bounds pass consumed the stream, so a fresh one is opened for the real decode.
            stream = new StreamUtils.BufferedInputStreamWrapper(new FileInputStream(vaultItem.path));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if (height == 0)
        {
            // A height of 0 means no height limit, so only the width can trigger scaling.
            height = bo.outHeight;
        }
        // Scale down only when the image is larger than requested
        if (height < bo.outHeight || width < bo.outWidth)
        {
            // Get approx scale factor
            float newHeightRatio = (float) height / (float) bo.outHeight;
            float newWidthRatio = (float) width / (float) bo.outWidth;
            // The smaller ratio fits inside both limits and keeps the aspect: 2500x1000 into
            // 1000x1000 gives 0.4 and a target of 1000x400.
            float targetScaleFactor = newHeightRatio > newWidthRatio ? newWidthRatio : newHeightRatio;
            int targetedWidthFinal = (int) (bo.outWidth * targetScaleFactor);
            int targetedHeightFinal = (int) (bo.outHeight * targetScaleFactor);
            // Determine scale factor
            int widthRatio = bo.outWidth / width;
            int heightRatio = bo.outHeight / height;
            // Integer division floors these ratios, so sampling tends to leave the image larger
            // than the target. For 2500x1000, ratios 2 and 1 give a sample size of 2 and a decode
            // of about 1250x500, which the rescale below shrinks to 1000x400.
            int scaleFactor = widthRatio > heightRatio ? widthRatio : heightRatio;
            bo.inSampleSize = scaleFactor;
            bo.inJustDecodeBounds = false;
            Bitmap scaledBitmap = BitmapFactory.decodeStream(stream, null, bo);
            if (scaledBitmap != null)
            {
                bitmap = scaledBitmap;
                if (bitmap.getWidth() > targetedWidthFinal || bitmap.getHeight() > targetedHeightFinal)
                {
                    bitmap = Bitmap.createScaledBitmap(bitmap, targetedWidthFinal, targetedHeightFinal, true);
                    // The sampled bitmap is recycled only when a rescaled copy has replaced it.
                    scaledBitmap.recycle();
                }
            }

        }
        else
        {
            bo.inJustDecodeBounds = false;
            // The image already fits, so it is decoded at full size in RGB_565.
            bitmap = BitmapFactory.decodeStream(stream, null, bo);
        }
        try
        {
            stream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return bitmap;
    }

    public static Bitmap decodeFileOriented(String path)
    {
        // Decoded at full resolution, with no size limit and the default config.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        int orientation = readExifRotation(path);
        return rotateBitmap(orientation, bitmap);
    }

    private static Bitmap decodeFileScaled(String path, int wReq, int hReq)
    {
        BitmapFactory.Options bo = new BitmapFactory.Options();
        bo.inJustDecodeBounds = true;
        bo.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap scaledBitmap = null;

        // Decode file to find bounds
        BitmapFactory.decodeFile(path, bo);

        // As in decodeVaultItem, 0 leaves the height unconstrained. Both passes read the file by
        // path, so no stream needs reopening.
        if (hReq == 0)
        {
            hReq = bo.outHeight;
        }
        // Scale down only when the image is larger than requested
        if (hReq < bo.outHeight || wReq < bo.outWidth)
        {
            // Get approx scale factor
            float newHeightRatio = (float) hReq / (float) bo.outHeight;
            float newWidthRatio = (float) wReq / (float) bo.outWidth;
            float targetScaleFactor = newHeightRatio > newWidthRatio ? newWidthRatio : newHeightRatio;
            int targetedWidthFinal = (int) (bo.outWidth * targetScaleFactor);
            int targetedHeightFinal = (int) (bo.outHeight * targetScaleFactor);
            // Determine scale factor
            int widthRatio = bo.outWidth / wReq;
            int heightRatio = bo.outHeight / hReq;
            int scaleFactor = widthRatio > heightRatio ? widthRatio : heightRatio;
            bo.inSampleSize = scaleFactor;
            bo.inJustDecodeBounds = false;
            scaledBitmap = BitmapFactory.decodeFile(path, bo);
            if (scaledBitmap != null)
            {
                // Downscale further if sampling left it too large
                if (scaledBitmap.getWidth() > targetedWidthFinal || scaledBitmap.getHeight() > targetedHeightFinal)
                {
                    // The sampled bitmap is recycled once the smaller copy exists, so only the
                    // final bitmap is returned.
                    Bitmap step2 = Bitmap.createScaledBitmap(scaledBitmap, targetedWidthFinal, targetedHeightFinal, true);
                    scaledBitmap.recycle();
                    scaledBitmap = step2;
                }
            }
        }
        else
        {
            bo.inJustDecodeBounds = false;
            scaledBitmap = BitmapFactory.decodeFile(path, bo);
        }

        return scaledBitmap;
    }

    public static Bitmap decodeFileScaledRotated(String path, int wReq, int hReq, int orientation)
    {
        // The rotation comes from the caller rather than from EXIF, and a null decode passes
        // straight through.
        Bitmap bitmap = decodeFileScaled(path, wReq, hReq);
        if (bitmap != null)
        {
            return rotateBitmap(orientation, bitmap);
        }
        return bitmap;
    }

    public static Bitmap rotateBitmap(int orientation, Bitmap scaledBitmap)
    {

        // Only positive angles rotate; 0 or a negative value returns the input unchanged.
        if (orientation > 0)
        {
            // Calculate the new image.
            Matrix matrix = new Matrix();
            matrix.setRotate(orientation);
            // With filtering on, the rotated copy is smoothed, and its width and height swap for
            // 90 and 270 degrees.
            Bitmap rotated = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
            if (rotated != null)
            {
                // Only recycle the old bitmap if we have something to replace it
                scaledBitmap.recycle();

                scaledBitmap = rotated;
            }
        }
        return scaledBitmap;
    }

    /**
     * Creates a {@link android.graphics.Bitmap} from <code>uri</code>. The created
     * {@link android.graphics.Bitmap} width and height is limited by <code>maxWidth</code>
     * and <code>maxHeight</code>.
     *
     * @return a {@link android.graphics.Bitmap} or <code>null</code> if it wasn't decoded
     * @throws IOException if the uri can't be read
     */
    public static Bitmap decodeUriScaled(Context context, Uri uri,
                                         int maxWidth, int maxHeight) throws IOException
    {
        // Get the dimensions of the bitmap
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        o.inPreferredConfig = Bitmap.Config.RGB_565;
        InputStream is = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(is, null, o);
        int photoWidth = o.outWidth;
        int photoHeight = o.outHeight;

        // Compute inSampleSize
        o.inSampleSize = calculateSampleSize((int) Math.ceil((float) photoWidth / maxWidth),
                (int) Math.ceil((float) photoHeight / maxHeight));

        o.inJustDecodeBounds = false;
        // The bounds pass consumed this stream, so it is closed and the URI is opened again for
        // the pixel decode.
        is.close();

        // Get the bitmap
        is = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, o);
        is.close();

        return bitmap;
    }

    private static int calculateSampleSize(int widthRatio, int heightRatio)
    {
        // The larger ratio wins when either exceeds 1, so (3, 2) gives 3, while (1, 1) or (0, 0)
        // gives 1, meaning no subsampling.
        int factor = 1;

        if (widthRatio > 1 || heightRatio > 1)
        {
            if (widthRatio > heightRatio)
            {
                factor = widthRatio;
            }
            else
            {
                factor = heightRatio;
            }
        }

        return factor;
    }

    /**
     * Creates a {@link android.graphics.Bitmap} from <code>uri</code>. The created
     * {@link android.graphics.Bitmap} width and height is limited by <code>maxWidth</code>
     * and <code>maxHeight</code>.
     *
     * @return a {@link android.graphics.Bitmap} or <code>null</code> if it wasn't decoded
     * @throws IOException if the uri can't be read
     */
    public static Bitmap decodeUriWithResolver(ContentResolver resolver, Uri uri,
                                               int maxWidth, int maxHeight) throws IOException
    {
        InputStream is = resolver.openInputStream(uri);

        // Get the dimensions of the bitmap
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        o.inPreferredConfig = Bitmap.Config.RGB_565;
        BitmapFactory.decodeStream(is, null, o);
        // Closed right after the bounds pass; each real decode below opens its own stream.
        is.close();
        // 0 means no height limit, so only maxWidth can trigger scaling.
        if (maxHeight == 0)
        {
            maxHeight = o.outHeight;
        }
        Bitmap bitmap = null;
        // Scale down only when the image is larger than requested
        if (maxHeight < o.outHeight || maxWidth < o.outWidth)
        {
            float newHeightRatio = (float) maxHeight / (float) o.outHeight;
            float newWidthRatio = (float) maxWidth / (float) o.outWidth;
            float targetScaleFactor = newHeightRatio > newWidthRatio ? newWidthRatio : newHeightRatio;
            int targetedWidthFinal = (int) (o.outWidth * targetScaleFactor);
            int targetedHeightFinal = (int) (o.outHeight * targetScaleFactor);
            // Determine scale factor
            int widthRatio = o.outWidth / maxWidth;
            int heightRatio = o.outHeight / maxHeight;
            int scaleFactor = widthRatio > heightRatio ? widthRatio : heightRatio;
            o.inSampleSize = scaleFactor;
            o.inJustDecodeBounds = false;
            is = resolver.openInputStream(uri);
            Bitmap scaledBitmap = BitmapFactory.decodeStream(is, null, o);
            is.close();
            if (scaledBitmap != null)
            {
                bitmap = scaledBitmap;
                // The sample size rounds down, so sampling can leave it above the limit: rescale.
                if (bitmap.getWidth() > targetedWidthFinal || bitmap.getHeight() > targetedHeightFinal)
                {
                    bitmap = Bitmap.createScaledBitmap(bitmap, targetedWidthFinal, targetedHeightFinal, true);
                    scaledBitmap.recycle();
                }
            }
        }
        else
        {
            o.inJustDecodeBounds = false;
            is = resolver.openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(is, null, o);
            is.close();
        }
        // EXIF is read by file path, so only file-scheme URIs are rotated; content URIs come back
        // exactly as decoded.
        if (bitmap != null && "file".equalsIgnoreCase(uri.getScheme()))
        {
            bitmap = rotateBitmap(readExifRotation(uri.getPath()), bitmap);
        }

        return bitmap;
    }

    /**
     * Crops a bitmap to fit the required area if it is too large to return undistorted
     *
     * @param source                The source bitmap
     * @param widthRequirement      The maximum width required
     * @param heightRequirement     The maximum height required
     * @return                      The cropped image or the original image if no cropping was required
     */
    private static Bitmap cropToFit(Bitmap source, int widthRequirement, int heightRequirement)
    {
        // Reached from scaleAndCrop only when exactly one dimension fits, so from there only the
        // two middle branches run.
        float aspect = (float) widthRequirement / (float) heightRequirement;
        int widthSource = source.getWidth();
        int heightSource = source.getHeight();
        if (widthRequirement >= widthSource && heightRequirement >= heightSource)
        {
            return source;
        }
        else if (widthRequirement >= widthSource)
        {
            // The width fits, so the height is cut to the requested aspect and centred: a 100x400
            // source with a 200x100 requirement gives aspect 2 and a 50-pixel strip starting 175
            // from the top.
            int drawHeight = (int) ((float) widthSource / aspect);
            int startTop = Math.max(0, (heightSource - drawHeight) / 2);
            return Bitmap.createBitmap(source, 0, startTop, widthSource, drawHeight);
        }
        else if (heightRequirement >= heightSource)
        {
            // The mirror case: the height fits, so the width is cut to the aspect and centred
            // horizontally.
            int drawWidth = (int) ((float) heightSource * aspect);
            int startLeft = Math.max(0, (widthSource - drawWidth) / 2);
            return Bitmap.createBitmap(source, startLeft, 0, drawWidth, heightSource);
        }
        return source;
    }

    static
    {
        // Runs once when the class loads; the returned directory is discarded.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }
}
