package work.cj.pixelhabit;

import java.io.File;
import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Test stand-in: Robolectric opens files through RandomAccessFile, which fails on a directory, so
 * NativeStorage's directory fsync would refuse every write. A directory opens here as a descriptor
 * that Robolectric's fsync and close accept; on a device the real open does this.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowDirectoryOpen extends ShadowLinux {
  @Implementation
  @Override
  protected FileDescriptor open(String path, int flags, int mode) throws android.system.ErrnoException {
    return new File(path).isDirectory() ? new FileDescriptor() : super.open(path, flags, mode);
  }
}
