/*
 * Stand-in for the secure input of a device's protected decoder, on Robolectric's MediaCodec: an
 * encrypted sample is queued like a clear one, its clear and encrypted parts together. A
 * Robolectric shadow, compiled with the tests and the examples.
 */
package device;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class SecureMediaCodec extends ShadowMediaCodec {
    @Implementation
    protected void native_queueSecureInputBuffer(int index, int offset, MediaCodec.CryptoInfo info, long presentationTimeUs, int flags) {
        int size = 0;
        for (int i = 0; i < info.numSubSamples; i++) {
            size += info.numBytesOfClearData[i] + info.numBytesOfEncryptedData[i];
        }
        // The bytes stay encrypted; a real secure decoder decrypts them.
        native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }
}
