/*
 * Static helpers for a lock-and-vault app. They post or cancel the single ongoing lock-status
 * notification, check whether locking can work, persist serialized objects in internal storage,
 * prune cache folders, and format sizes and durations. They also copy or save media while
 * XOR-masking every byte with the constant 0x43. Masking is symmetric, so xorBytes,
 * XorFileOutputStream, XorInputStream and the copy methods share one transform, and applying it
 * twice restores the data. The notification methods share notification ID 1 and channel
 * "channel1", so the channel must exist before a notification is built on Android O and later.
 */
package com.syvavan.applockandvault.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Patterns;

import androidx.core.app.NotificationCompat;

import com.syvavan.applockandvault.AppMonitor;
import com.syvavan.applockandvault.AppPreferences;
import com.syvavan.applockandvault.MainService;
import com.syvavan.applockandvault.MyAccessibilityService;
import com.syvavan.applockandvault.MyLockActivity;
import com.syvavan.applockandvault.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.Random;

public class AppUtils {

    // Reads (and logs) the total memory once when the class is loaded
    static {
        getTotalMemory();
    }

    /**
     * Removes the notification posted by showLockNotification; both use ID 1, so changing one ID
     * without the other leaves a stale notification.
     */
    public static void cancelNotification(Context context) {
        NotificationManager noti = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        noti.cancel(1);
    }

    /**
     * Builds an ongoing notification showing whether locking is active, posts it under ID 1 and
     * returns it so the caller can reuse it. Locking counts as active only when pattern lock is
     * enabled and either hasLockPermission or the accessibility service reports true.
     */
    public static Notification showLockNotification(Context context) {
        NotificationManager noti = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later a notification sent to a channel that does not exist is not
        // shown, so the channel is created first; creating it again when it already exists is
        // harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context);
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel1");
        String settings = context.getString(R.string.settings);
        // The Settings action broadcasts a custom action string, and both branches attach it.
        PendingIntent pIntentSettings = PendingIntent.getBroadcast(context, 0, new Intent("com.syvavan.applockandvault.open"), PendingIntent.FLAG_UPDATE_CURRENT);
        if (AppPreferences.getInstance(context).isPatternLockEnabled() && (hasLockPermission(context)
                || MyAccessibilityService.isServiceEnabled(context))) {
            Intent intent = new Intent(context, MyLockActivity.class);
            intent.putExtra("fromNotify", true);
            // Both activity PendingIntents use request code 0, and FLAG_CANCEL_CURRENT replaces
            // any earlier one, so the extras of the current branch are the ones delivered.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentTitle(context.getString(R.string.lock_on));
            builder.setContentText(context.getString(R.string.lock_on_remind));
            builder.setContentIntent(pIntent);
            builder.setOngoing(true);
            builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
            builder.setSmallIcon(R.drawable.ic_lock);
            builder.addAction(R.drawable.ic_settings, settings, pIntentSettings);
        } else {
            PendingIntent pIntent;
            // When neither the accessibility service nor usage access is available, a tap opens
            // the lock screen with an extra asking to enable locking. Otherwise locking is
            // possible but switched off, and a tap sends command 6 to MainService instead.
            if (!MyAccessibilityService.isServiceEnabled(context) && !hasLockPermission(context)) {
                Intent intent = new Intent(context, MyLockActivity.class);
                intent.putExtra("fromNotify", true);
                intent.putExtra("enable", true);
                pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            } else {
                pIntent = PendingIntent.getService(context, 0, MainService.createCommandIntent(context, 6), PendingIntent.FLAG_CANCEL_CURRENT);
            }
            builder.setContentTitle(context.getString(R.string.lock_off));
            builder.setContentText(context.getString(R.string.lock_off_remind));
            builder.setContentIntent(pIntent);
            builder.setOngoing(true);
            builder.addAction(R.drawable.ic_settings, settings, pIntentSettings);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
            builder.setSmallIcon(R.drawable.ic_lock_off);
        }
        final Notification notification = builder.build();
        // Assigning replaces every flag the builder set with just the ongoing flag, which keeps
        // the notification from being swiped away.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        noti.notify(1, notification);
        return notification;
    }

    public static void createNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel mChannel = new NotificationChannel("channel1", "Private Zone", NotificationManager.IMPORTANCE_LOW);
        mChannel.enableLights(false);
        mChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Below Lollipop this returns true without any checks. From Lollipop on it needs both the
     * quick-lock preference and usage-stats access, so turning the preference off gives false even
     * with the permission granted.
     */
    public static boolean hasLockPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        if (!AppPreferences.getInstance(context).isQuickLockEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return AppMonitor.hasUsageStatsPermission(context);
        }
        return true;
    }

    /**
     * Writes o with Java serialization to a file of that name in the app's private files
     * directory, overwriting earlier content. o and everything it references must be Serializable;
     * otherwise the IOException is only printed and the file may be left with partial content.
     */
    public static void saveObject(Context context, Object o, String fileName) {
        try {
            File f = new File(context.getFilesDir(), fileName);
            try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(f))) {
                os.writeObject(o);
                os.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the object written by saveObject, or null when the file is missing, corrupt or names
     * a class that cannot be found. Callers must treat null as "nothing saved" and do the cast
     * themselves.
     */
    public static Object loadObject(Context context, String fileName) {
        Object o = null;
        try {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(context.getFilesDir(), fileName)))) {
                o = in.readObject();
            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * An active network that is not yet connected counts as offline, and so does having no active
     * network at all.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Deletes files more than two hours (7,200,000 ms) old from the images and videos folders
     * under the cache directory. A file modified 3 hours ago is removed, and one from 90 minutes
     * ago is kept.
     */
    public static void clearImageCache(Context context) {
        long time = System.currentTimeMillis();
        File imageCache = new File(context.getCacheDir().getPath() + "/images/");
        File[] files = imageCache.listFiles();
        // listFiles returns null when the folder does not exist, so a missing cache folder is
        // skipped. Only direct children are examined.
        if (files != null) {
            for (File f : files) {
                if (time - f.lastModified() > AlarmManager.INTERVAL_HOUR * 2) {
                    f.delete();
                }
            }
        }
        File videoCache = new File(context.getCacheDir().getPath() + "/videos/");
        files = videoCache.listFiles();
        if (files != null) {
            for (File f : files) {
                if (time - f.lastModified() > AlarmManager.INTERVAL_HOUR * 2) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Returns the dot-prefixed folder at the root of external storage, creating one level with
     * mkdir if it is absent. The File is returned even when creation failed, so callers writing
     * into it should check exists().
     */
    public static File getAppDir() {
        String dataPath = Environment.getExternalStorageDirectory().getPath() + "/.ealv";
        File folder = new File(dataPath);
        if (!folder.exists()) {
            folder.mkdir();
        }
        return folder;
    }

    /**
     * mkdirs also creates the parent if getAppDir could not.
     */
    public static File getThumbnailDir() {
        File folder = new File(getAppDir(), "thumbnail");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, which is the only path
     * to false; a stack trace is printed each time.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The whole sequence must match Android's built-in email pattern, not just a prefix.
     */
    public static boolean isValidEmail(CharSequence target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    // Always produces 5 digits followed by 3 letters
    public static String generateRandomCode(int length) {
        char[] chars = "abcdefghijklmnopqrstuvwxyz".toCharArray();
        char[] numbers = "0123456789".toCharArray();
        StringBuffer sb = new StringBuffer("");
        Random random = new SecureRandom();
        // i is shared by both loops, so the first fills positions 0–4 with digits and the second
        // continues from 5 to 7 with lowercase letters, giving codes such as "40917kqz".
        int i = 0;
        while (i < 5) {
            // nextInt(bound) yields 0 to bound-1, so each pass appends exactly one character.
            int index = random.nextInt(numbers.length);
            index = Math.abs(index);
            if (index >= 0 && index < numbers.length) {
                sb.append(numbers[index]);
                i++;
            }
        }
        while (i < 8) {
            int index = random.nextInt(chars.length);
            index = Math.abs(index);
            if (index >= 0 && index < chars.length) {
                sb.append(chars[index]);
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * Takes milliseconds and truncates them to whole seconds. It prints h:mm:ss from one hour up
     * and m:ss with unpadded minutes below that, so 3,725,000 ms gives 1:02:05 and 65,400 ms gives
     * 1:05.
     */
    public static String formatDuration(long duration) {
        duration = duration / 1000;
        int hour = (int) (duration / 3600);
        int min = (int) (duration % 3600) / 60;
        int sec = (int) (duration) % 60;
        StringBuffer time = new StringBuffer();
        if (hour > 0) {
            time.append(hour);
            time.append(":");
            if (min < 10) {
                time.append("0" + min);
            } else {
                time.append(min);
            }
            time.append(":");
            if (sec < 10) {
                time.append("0" + sec);
            } else {
                time.append(sec);
            }
        } else {
            time.append(min);
            time.append(":");
            if (sec < 10) {
                time.append("0" + sec);
            } else {
                time.append(sec);
            }
        }
        return time.toString();
    }

    /**
     * Bands switch at multiples of 1000 but divide by powers of 1024. For example, 1500 bytes
     * falls in the KB band and 1500/1024 ≈ 1.46 prints as "1 KB", while 2,000,000 bytes gives
     * 1.907 and prints as "1.9 MB". Sizes from 1,048,576,000 bytes up use GB with two decimals.
     */
    public static String formatFileSize(long size) {
        DecimalFormat fmt = null;
        if (size < 1000) {
            return size + " B";
        } else if (size >= 1000 && size < 1024 * 1000) {
            fmt = new DecimalFormat("#");
            return fmt.format(size / 1024.0) + " KB";
        } else if (size >= 1024 * 1000 && size < 1024 * 1024 * 1000) {
            fmt = new DecimalFormat("#.0");
            return fmt.format(size / (1024.0 * 1024)) + " MB";
        } else {
            fmt = new DecimalFormat("#.00");
            return fmt.format(size / (1024 * 1024 * 1024.0)) + " GB";
        }
    }

    /**
     * Reads only the first line of /proc/meminfo, splits it on whitespace and takes the second
     * token as kilobytes. A line like "MemTotal: 3882012 kB" yields 3,975,180,288 bytes, and an
     * unreadable file gives -1.
     */
    public static long getTotalMemory() {
        String memInfoPath = "/proc/meminfo";
        long initial_memory = -1;
        try {
            FileReader fr = new FileReader(memInfoPath);
            BufferedReader reader = new BufferedReader(fr, 8192);
            String firstLine = reader.readLine();
            String[] parts = firstLine.split("\\s+");
            for (String num : parts) {
                // Each token is logged with the whole line as its tag; loading the class runs this
                // logging once.
                AppLog.info(firstLine, num + "\t");
            }
            // meminfo reports kB; convert to bytes
            initial_memory = Integer.valueOf(parts[1]).intValue() * 1024L;
            reader.close();
            return initial_memory;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Streams src into dst through a 100 KiB buffer, XOR-masking each chunk before writing, so the
     * same call masks plain data or unmasks masked data. Returns true only after every byte is
     * written and flushed. An error while copying is printed and gives false, while a failure
     * opening src or closing a stream is thrown to the caller.
     */
    public static boolean copyUriSilently(Context context, Uri src, Uri dst) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(src);
        BufferedInputStream bufferedInputStream = null;
        OutputStream out = null;
        BufferedOutputStream bufferedOutputStream = null;
        boolean result = false;
        try {
            bufferedInputStream = new BufferedInputStream(in);
            out = context.getContentResolver().openOutputStream(dst);
            bufferedOutputStream = new BufferedOutputStream(out);
            byte buffer[] = new byte[100 * 1024];
            int size = 0;
            while ((size = bufferedInputStream.read(buffer)) != -1) {
                // The chunk is changed in place; after a short read only the first size bytes are
                // valid, and only they are masked and written.
                AppUtils.xorBytes(buffer, 0, size);
                bufferedOutputStream.write(buffer, 0, size);
            }
            bufferedOutputStream.flush();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedInputStream != null) {
                bufferedInputStream.close();
            }
            if (bufferedOutputStream != null) {
                bufferedOutputStream.close();
            }
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
        }
        return result;
    }

    /**
     * Performs the same masked copy as copyUriSilently, with the same return and exception rules.
     */
    public static boolean copyUri(Context context, Uri src, Uri dst) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(src);
        BufferedInputStream bufferedInputStream = null;
        OutputStream out = null;
        BufferedOutputStream bufferedOutputStream = null;
        boolean result = false;
        try {
            bufferedInputStream = new BufferedInputStream(in);
            out = context.getContentResolver().openOutputStream(dst);
            bufferedOutputStream = new BufferedOutputStream(out);
            byte buffer[] = new byte[100 * 1024];
            int size = 0;
            while ((size = bufferedInputStream.read(buffer)) != -1) {
                AppUtils.xorBytes(buffer, 0, size);
                bufferedOutputStream.write(buffer, 0, size);
            }
            bufferedOutputStream.flush();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedInputStream != null) {
                bufferedInputStream.close();
            }
            if (bufferedOutputStream != null) {
                bufferedOutputStream.close();
            }
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
        }
        return result;
    }

    /**
     * Returns false for a null bitmap; otherwise it writes the bitmap as JPEG at quality 100
     * through XorFileOutputStream. The file therefore holds masked bytes and must be unmasked, for
     * example through XorInputStream, before decoding. An exception while creating or writing the
     * file is printed and gives false, and a failure on close is thrown.
     */
    public static boolean saveBitmap(Context context, Bitmap bitmap, File outputFile) throws IOException {
        if (bitmap == null) {
            return false;
        }
        XorFileOutputStream fileOutputStream = null;
        boolean result = false;
        try {
            if (!outputFile.exists()) {
                outputFile.createNewFile();
            }
            fileOutputStream = new XorFileOutputStream(outputFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
        return result;
    }

    /**
     * Only the three-argument write is overridden, so bytes sent through FileOutputStream's other
     * write overloads reach the file unchanged.
     */
    public static class XorFileOutputStream extends FileOutputStream {
        public XorFileOutputStream(File file) throws FileNotFoundException {
            super(file);
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            // Masks the caller's array in place, so after the call the buffer passed in holds
            // masked bytes rather than the original data.
            AppUtils.xorBytes(buffer, offset, count);
            super.write(buffer, offset, count);
        }
    }

    /**
     * Wraps another stream and unmasks bytes as they are read, the inverse of XorFileOutputStream.
     * Mark, reset, skip and available go straight to the wrapped stream.
     */
    public static class XorInputStream extends InputStream {
        protected volatile InputStream in;

        public XorInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            int value = in.read();
            // keep end of stream visible to the caller
            return value == -1 ? -1 : value ^ 0x43;
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            // At end of stream count is -1, so xorBytes loops zero times and -1 is returned;
            // otherwise only the bytes actually read are unmasked.
            count = in.read(buffer, offset, count);
            AppUtils.xorBytes(buffer, offset, count);
            return count;
        }

        @Override
        public int available() throws IOException {
            return in.available();
        }

        @Override
        public void close() throws IOException {
            in.close();
        }

        @Override
        public synchronized void mark(int readlimit) {
            in.mark(readlimit);
        }

        @Override
        public boolean markSupported() {
            return in.markSupported();
        }

        @Override
        public synchronized void reset() throws IOException {
            in.reset();
        }

        @Override
        public long skip(long byteCount) throws IOException {
            return in.skip(byteCount);
        }
    }

    /**
     * XORs count bytes starting at start in place. Running it twice on the same range restores the
     * original, and a count of zero or less changes nothing.
     */
    public static void xorBytes(byte[] buffer, int start, int count) {
        for (int i = start; i < start + count; i++) {
            buffer[i] = (byte) (buffer[i] ^ 0x43);
        }
    }
}
