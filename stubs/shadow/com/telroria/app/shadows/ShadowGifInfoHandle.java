/*
 * Stand-in for the GIF library's native decoder, which is built for Android devices and cannot
 * load in the JVM. This Robolectric shadow, applied through robolectric.properties, opens GIF
 * data by its header, keeps its size, and refuses other data as the decoder does, so that the
 * caller's bitmap fallback runs. A file descriptor is only opened for the app's own drawables,
 * which are PNGs, so it is refused too. The other native calls answer 0.
 */
package com.telroria.app.shadows;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import pl.droidsonroids.gif.GifIOException;

@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {
  private static final int GIF_ERROR_NOT_GIF_FILE = 103;
  private static final List<int[]> sSizes = new ArrayList<int[]>();

  @Implementation
  protected static void __staticInitializer__() {
  }

  /** Answers a handle: one more than the index of the GIF's size in sSizes. */
  @Implementation
  protected static synchronized long openByteArray(byte[] bytes) throws GifIOException {
    if (bytes.length < 10 || bytes[0] != 'G' || bytes[1] != 'I' || bytes[2] != 'F') {
      throw notGif();
    }
    sSizes.add(new int[] {littleEndian(bytes, 6), littleEndian(bytes, 8)});
    return sSizes.size();
  }

  @Implementation
  protected static long openNativeFileDescriptor(int fd, long offset) throws GifIOException {
    throw notGif();
  }

  @Implementation
  protected static synchronized int getWidth(long handle) {
    return sSizes.get((int) handle - 1)[0];
  }

  @Implementation
  protected static synchronized int getHeight(long handle) {
    return sSizes.get((int) handle - 1)[1];
  }

  private static GifIOException notGif() {
    return ReflectionHelpers.callStaticMethod(GifIOException.class, "fromCode",
        ClassParameter.from(int.class, GIF_ERROR_NOT_GIF_FILE));
  }

  private static int littleEndian(byte[] bytes, int offset) {
    return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8;
  }
}
