package testsupport;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Robolectric's MediaCodec with the secure input of a device's protected decoder: an encrypted
 * sample is queued like a clear one, its clear and encrypted parts together.
 */
@Implements(MediaCodec.class)
public class SecureMediaCodec extends ShadowMediaCodec {
    @Implementation
    protected void native_queueSecureInputBuffer(int index, int offset, MediaCodec.CryptoInfo info, long presentationTimeUs, int flags) {
        int size = 0;
        for (int i = 0; i < info.numSubSamples; i++) {
            size += info.numBytesOfClearData[i] + info.numBytesOfEncryptedData[i];
        }
        native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }
}
