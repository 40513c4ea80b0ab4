/*
 * Stand-in for part of the device's package manager: getPackageArchiveInfo's APK verifier
 * memory-maps files through a JDK-private buffer unless the file is incremental, so here every
 * file counts as incremental and the verifier reads it instead.
 */
package mm.futurecode.slotrecovery.stubs;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
public class ShadowIncrementalManager {
    @Implementation protected static boolean isIncrementalFileFd(FileDescriptor fd) { return true; }
}
