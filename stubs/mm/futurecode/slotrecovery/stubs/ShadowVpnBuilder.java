/*
 * Stand-in for the device's VPN tunnel: a Robolectric shadow of VpnService.Builder. Robolectric's
 * String overloads need Android's InetAddress and its establish() gives no tunnel; here establish()
 * opens a file holding the packet that the test set, read-write, so the service reads that one
 * packet, writes its reply after it and then reads end-of-file.
 */
package mm.futurecode.slotrecovery.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The packet that the next tunnel carries, and the file that holds it and the reply. */
    public static byte[] packet = new byte[0];
    public static File file;
    @RealObject VpnService.Builder builder;

    @Implementation protected VpnService.Builder addAddress(String address, int prefix) { return builder; }
    @Implementation protected VpnService.Builder addDnsServer(String address) { return builder; }
    @Implementation protected VpnService.Builder addRoute(String address, int prefix) { return builder; }
    @Implementation protected VpnService.Builder addDisallowedApplication(String packageName) { return builder; }
    @Implementation protected ParcelFileDescriptor establish() throws IOException {
        file = File.createTempFile("tun", ".bin");
        Files.write(file.toPath(), packet);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
