/*
 * Helpers for an Android app: copying and closing streams, turning a content Uri into a readable
 * file, decoding and resizing pictures, and small UI and sharing shortcuts. A picture is resized
 * by the chain resizeUri, decodeUri, Bitmap.createScaledBitmap and writePicToFile, which names its
 * output through getTempPic. getTempPic writes into getFilesDir, which uses external storage when
 * available and internal storage otherwise. isTempPic and deleteTempPic later recognise those
 * files by their name prefix. createFileIfNecessary either returns the file behind a MediaStore
 * DATA path or copies the stream into the cache directory.
 */
package com.telroria.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pive.app.R;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util {
  private static final int KB = 1024;
  /**
   * A 1 KB read buffer, shared by copy and readByteArrayFromInputStream.
   */
  private static final int BUFFER_SIZE = KB;
  public static final String TEMP_FILENAME_PREFIX = "pic-";
  /**
   * "pic-r-" itself begins with "pic-", so isTempPic matches both plain and resized names.
   */
  public static final String TEMP_RESIZED_PREFIX = "pic-r-";
  public final static long SECOND_MILLIS = 1000;
  public final static long MINUTE_MILLIS = 60 * SECOND_MILLIS;
  public final static long HOUR_MILLIS = 60 * MINUTE_MILLIS;
  /**
   * Worked value: 24 * 60 * 60 * 1000 = 86,400,000 ms.
   */
  public final static long DAY_MILLIS = 24 * HOUR_MILLIS;
  public final static String MIMETYPE_TEXT_PLAIN = "text/plain";

  /**
   * Reads until read returns -1, writes each chunk as it arrives, then flushes and returns the
   * byte count. Neither stream is closed here; the caller owns both.
   */
  public static int copy(InputStream input, OutputStream output)
      throws IOException {
    byte[] buffer = new byte[BUFFER_SIZE];

    int total = 0;
    int n;
    while (-1 != (n = input.read(buffer))) {
      output.write(buffer, 0, n);
      total += n;
    }
    output.flush();
    return total;
  }

  /**
   * Close the Closeable, ignoring errors.
   */
  public static void close(Closeable c) {
    // A null argument is allowed, so callers can close streams that may never have been opened.
    if (c != null) {
      try {
        c.close();
      } catch (IOException e) {
      }
    }
  }

  public static File createTempFile(Context context, String ext)
      throws IOException {
    // The file goes in the app cache directory and is named from System.nanoTime, plus the random
    // part that File.createTempFile adds.
    File dir = context.getCacheDir();
    long currentTime = System.nanoTime();
    File file = File.createTempFile(String.valueOf(currentTime), ext, dir);
    file.createNewFile();
    // The file is only removed if the VM exits normally, so cache entries can outlive a crash.
    file.deleteOnExit();
    return file;
  }

  /**
   * Prefers a real file at the MediaStore DATA path; when there is none, or the path no longer
   * exists, it copies the stream to the cache. The result may be null.
   */
  public static File createFileIfNecessary(Context context, Uri uri) {
    String path = getFilePath(context, uri);
    if (path != null && new File(path).exists()) {
      return new File(path);
    } else {
      return writeToTempFile(context, uri);
    }
  }

  /**
   * Returns null when the input stream cannot be opened or the copy fails.
   */
  private static File writeToTempFile(Context context, Uri uri) {
    InputStream in = null;
    OutputStream out = null;
    File tempFile = null;
    try {
      in = context.getContentResolver().openInputStream(uri);
      tempFile = createTempFile(context, "jpg");
      if (tempFile == null) {
        return null;
      }
      out = new FileOutputStream(tempFile);
      Util.copy(in, out);
    } catch (FileNotFoundException e) {
    } catch (IOException e) {
      // A partial copy is no picture.
      if (tempFile != null) {
        tempFile.delete();
        tempFile = null;
      }
    } finally {
      // Both streams are closed on every path, including the early return; close ignores nulls.
      close(in);
      close(out);
    }

    return tempFile;
  }

  /**
   * Reads the DATA column from the first row of the query; null when there is none.
   */
  private static String getFilePath(Context context, Uri uri) {
    // Only the DATA column is requested, and it is the only one read below.
    String[] filePathColumn = {MediaStore.Images.Media.DATA};
    Cursor cursor =
        context.getContentResolver().query(uri, filePathColumn, null, null,
            null);
    if (cursor == null) {
      return null;
    }
    // getColumnIndex returns -1 when the provider lacks the column; the path is then null, and
    // createFileIfNecessary falls back to copying.
    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
    String picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex)
        : null;
    cursor.close();
    return picturePath;
  }

  public static View createIndicatorView(Context context, int res) {
    // The tab_indicator layout must have a TextView as its root for this cast; it is inflated
    // without a parent.
    TextView tv = (TextView) LayoutInflater.from(context).inflate(
        R.layout.tab_indicator, null, false);
    tv.setText(res);
    return tv;
  }

  public static void toast(Context context, int res) {
    Toast msg = Toast.makeText(context, res, Toast.LENGTH_SHORT);
    // Shows the message centred on screen, not at the default bottom position.
    msg.setGravity(Gravity.CENTER, 0, 0);
    msg.show();
  }

  public static boolean isTempPic(Uri uri) {
    return (uri != null && uri.getLastPathSegment() != null && uri
        .getLastPathSegment().startsWith(TEMP_FILENAME_PREFIX));
  }

  /**
   * Only files whose name carries the temp prefix are deleted. uri.getPath is treated as a local
   * path, which fits the file Uris returned by writePicToFile.
   */
  public static boolean deleteTempPic(Uri uri) {
    if (!isTempPic(uri)) {
      return false;
    }

    File file = new File(uri.getPath());
    return file.delete();
  }

  /**
   * Holds a decoded bitmap, the sample size used, and the image bounds measured before sampling.
   */
  public static class BitmapInfo {
    public final Bitmap bitmap;
    public final int scale;
    public final int origWidth;
    public final int origHeight;

    public BitmapInfo(Bitmap bitmap, int scale, int origWidth, int origHeight) {
      this.bitmap = bitmap;
      this.scale = scale;
      this.origWidth = origWidth;
      this.origHeight = origHeight;
    }
  }

  // Resize the image to fit width.
  public static Uri resizeUri(Context context, Uri photoUri) {
    BitmapInfo b;
    try {
      // Decodes at roughly 640 px wide, then scales to exactly 640 px wide, keeping the original
      // aspect ratio. Example: a 2000x1500 image decodes with scale 3, then height = 640 * 1500 /
      // 2000 = 480. Narrower images are scaled up to 640.
      b = decodeUri(context, photoUri, 640);
      if (b == null || b.bitmap == null) {
        return null;
      }
    } catch (FileNotFoundException e) {
      return null;
    }

    final int width = 640;
    final int height = (int) (((double) width) * b.origHeight / b.origWidth);
    Bitmap scaledBitmap = Bitmap.createScaledBitmap(b.bitmap, width, height, false);
    return writePicToFile(context, scaledBitmap, 100);
  }

  public static BitmapInfo decodeUri(Context c, Uri uri, final int requiredWidth)
      throws FileNotFoundException {
    // Decode image size only
    BitmapFactory.Options o = new BitmapFactory.Options();
    // The bounds-only pass reads no pixels. The stream is consumed by this pass, so it is reopened
    // for the real decode.
    o.inJustDecodeBounds = true;
    InputStream in = c.getContentResolver().openInputStream(uri);
    BitmapFactory.decodeStream(in, null, o);
    close(in);

    final int widthTmp = o.outWidth;
    final int heightTmp = o.outHeight;

    // Find the scale value.
    int scale = widthTmp / requiredWidth;
    if (scale < 1) {
      scale = 1;
    }

    // Decode with inSampleSize
    o = new BitmapFactory.Options();
    o.inSampleSize = scale;
    in = c.getContentResolver().openInputStream(uri);
    Bitmap b = BitmapFactory.decodeStream(in, null, o);
    close(in);
    return new BitmapInfo(b, scale, widthTmp, heightTmp);
  }

  public static File getExternalFilesDir(Context context) {
    // getExternalFilesDir exists only above ECLAIR_MR1; older systems use the storage root. It can
    // return null when storage is unavailable.
    return (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) ? 
        context.getExternalFilesDir(null) : 
        Environment.getExternalStorageDirectory();
  }

  public static File getFilesDir(Context context) {
    File dir = getExternalFilesDir(context);
    if (dir == null) {
      dir = context.getFilesDir();
    }
    return dir;
  }

  public static File getTempPic(Context context, boolean resized) {
    File dir = getFilesDir(context);
    if (dir == null) {
      return null;
    }

    final String prefix = resized ? TEMP_RESIZED_PREFIX : TEMP_FILENAME_PREFIX;
    // Example name: "pic-r-" followed by the current milliseconds and ".jpg".
    final String name = prefix + System.currentTimeMillis() + ".jpg";
    return new File(dir, name);
  }

  public static Uri writePicToFile(Context context, Bitmap pic, int quality) {
    File file = getTempPic(context, true);
    FileOutputStream fos = null;
    if (file != null) {
      try {
        // Clamps quality into 0..100, so 150 becomes 100 and -5 becomes 0.
        quality = Math.max(0, Math.min(100, quality));
        fos = new FileOutputStream(file);
        pic.compress(Bitmap.CompressFormat.JPEG, quality, fos);
        // After a successful write the source bitmap is recycled, so the caller must not draw it
        // again.
        pic.recycle();
        return Uri.fromFile(file);
      } catch (IOException e) {
      } catch (OutOfMemoryError e) {
      } finally {
        closeSilently(fos);
      }
    }

    return null;
  }

  public static void closeSilently(Closeable c) {
    if (c == null)
      return;
    try {
      c.close();
    } catch (IOException t) {
    }
  }

  public static int getByteCount(Bitmap bitmap) {
    // Bytes per row times rows. Example: a 640x480 ARGB_8888 bitmap has 2560 bytes per row, giving
    // 1,228,800 bytes.
    return bitmap.getRowBytes() * bitmap.getHeight();
  }
  
  /**
   * Buffers the whole stream in memory. The input is closed on both success and failure, and the
   * method returns null on any IOException.
   */
  public static byte[] readByteArrayFromInputStream(InputStream inputStream) {

    try {
      ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

      byte[] buffer = new byte[BUFFER_SIZE];

      int len = 0;
      while ((len = inputStream.read(buffer)) != -1) {
        byteBuffer.write(buffer, 0, len);
      }

      byteBuffer.flush();
      byteBuffer.close();

      inputStream.close();

      return byteBuffer.toByteArray();
    } catch (IOException e) {
      e.printStackTrace();
      closeSilently(inputStream);
    }

    return null;

  }
  
  /**
   * Sends plain text with the app name as subject through a chooser titled with the share string.
   * If no app can handle it, the call does nothing.
   */
  public static void shareChooser(Context context, String extraText) {
    final Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType(MIMETYPE_TEXT_PLAIN);
    // The chosen share activity is cleared from the task when the task is reset.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
    intent.putExtra(Intent.EXTRA_TEXT, extraText);

    final Intent chooserIntent =
        Intent.createChooser(intent, context.getString(R.string.share));
    try {
      context.startActivity(chooserIntent);
    } catch (ActivityNotFoundException e) {
    }
  }
}
