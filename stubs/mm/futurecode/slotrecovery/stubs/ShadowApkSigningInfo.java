/*
 * Stand-in for part of the device's package manager: Robolectric's SigningInfo shadow answers only
 * the signatures a test set, so the signers read from a real APK by getPackageArchiveInfo were
 * lost. This one falls back to the real method when none were set.
 */
package mm.futurecode.slotrecovery.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(SigningInfo.class)
public class ShadowApkSigningInfo extends ShadowSigningInfo {
    @RealObject SigningInfo real;

    @Implementation @Override protected Signature[] getApkContentsSigners() {
        Signature[] set = super.getApkContentsSigners();
        return set != null ? set : reflector(Real.class, real).getApkContentsSigners();
    }

    @ForType(SigningInfo.class)
    interface Real { @Direct Signature[] getApkContentsSigners(); }
}
