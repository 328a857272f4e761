/*
 * Opens one vault item full screen. A photo is decoded to screen size and turned by its EXIF
 * orientation, and a video plays on a SurfaceView. The video player exists only while the surface
 * does: it is built when the surface is created and released when the surface is destroyed or the
 * activity ends. On API 23 and up the player reads the encoded file through a random-access data
 * source, and below that through a local HTTP URL. A decode or player setup error shows a toast
 * and closes the screen.
 */
package com.syvavan.applockandvault.vault;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.syvavan.applockandvault.BaseActivity;
import com.syvavan.applockandvault.R;
import com.syvavan.applockandvault.db.VaultItem;
import com.syvavan.applockandvault.util.AppUtils;
import com.syvavan.applockandvault.util.BitmapUtils;
import com.syvavan.applockandvault.util.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;

import it.sephiroth.android.library.exif2.ExifInterface;

/**
 * Shows a vault photo decoded from its XOR-encoded file, or plays a vault video through
 * MediaPlayer. It is started for result 123, so the folder screen shows its ad on return.
 */
public class PlayActivity extends BaseActivity {
    private VaultItem item;
    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;

    public static void showPhoto(Activity activity, VaultItem item) {
        start(activity, item);
    }

    public static void playVideo(Activity activity, VaultItem item) {
        start(activity, item);
    }

    /**
     * Both showPhoto and playVideo land here, so the item's type decides what onCreate shows, not
     * the entry point.
     */
    private static void start(Activity activity, VaultItem item) {
        Intent intent = new Intent(activity, PlayActivity.class);
        intent.putExtra("item", item);
        activity.startActivityForResult(intent, 123);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        // The item arrives serialized; type 0 is a photo and any other value is a video.
        item = (VaultItem) getIntent().getSerializableExtra("item");
        if (item.type == 0) {
            showImage();
        } else {
            surfaceView = findViewById(R.id.surfaceView);
            surfaceView.setVisibility(View.VISIBLE);
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // The player can only be given a display once the surface exists, so setup
                    // waits for this callback.
                    startVideo(holder);
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // Releasing here stops the player from drawing to a surface that is gone; a
                    // new player is built if the surface is created again.
                    releasePlayer();
                }
            });
        }
    }

    private void showImage() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Bitmap bitmap = BitmapUtils.decodeVaultItem(item, metrics.widthPixels, metrics.heightPixels);
        if (bitmap == null) {
            ToastUtils.showToast(R.string.error, appContext);
            finish();
            return;
        }
        // The photo is turned by its EXIF orientation, as its thumbnail is.
        try {
            ExifInterface exifInterface = new ExifInterface();
            try (AppUtils.XorInputStream xin = new AppUtils.XorInputStream(new FileInputStream(item.path))) {
                exifInterface.readExif(xin, ExifInterface.Options.OPTION_ALL);
            }
            // This is null when the photo has no orientation tag, and the bitmap then stays as
            // decoded.
            Integer value = exifInterface.getTagIntValue(ExifInterface.TAG_ORIENTATION);
            if (value != null) {
                bitmap = BitmapUtils.rotateBitmap(ExifInterface.getRotationForOrientationValue(value.shortValue()), bitmap);
            }
        } catch (Exception e) {
            // A file whose EXIF cannot be read still shows, just unrotated.
            e.printStackTrace();
        }
        ImageView imageView = findViewById(R.id.imageView);
        imageView.setImageBitmap(bitmap);
    }

    private void startVideo(SurfaceHolder holder) {
        mediaPlayer = new MediaPlayer();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mediaPlayer.setDataSource(new VaultFolderFragment.RandomAccessDataSource(
                        new RandomAccessFile(item.path, "r")));
            } else {
                // Below API 23 VaultActivity serves the decoded file on this port
                mediaPlayer.setDataSource("http://localhost:61451/" + new File(item.path).getName());
            }
            mediaPlayer.setDisplay(holder);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Keep the video's aspect ratio across the screen width
                    if (mp.getVideoWidth() > 0) {
                        // For example, a 1920 by 1080 video in a 1080-pixel-wide view gives 1080 *
                        // 1080 / 1920 = 607 pixels, rounded down by integer division.
                        surfaceView.getLayoutParams().height = surfaceView.getWidth() * mp.getVideoHeight() / mp.getVideoWidth();
                        surfaceView.requestLayout();
                    }
                    mp.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The end of playback closes the screen, and onDestroy then releases the
                    // player.
                    finish();
                }
            });
            // Preparation runs asynchronously; onPrepared then sizes the view and starts playback.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast(R.string.error, appContext);
            finish();
        }
    }

    private void releasePlayer() {
        // The null check makes a second call do nothing, such as surfaceDestroyed followed by
        // onDestroy.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }
}
