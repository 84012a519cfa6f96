/*
 * Checks that ByteBufferDecoder.decode passes the input buffer's own ByteBuffer, unchanged, to
 * decodeBuffer when its position is zero. It also checks that input whose buffer is advanced or
 * missing is rejected. A subclass records the buffer it receives.
 */
package buffer.decode;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.MetadataInputBuffer;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteBufferDecoderTest {
    /**
     * Set by decodeBuffer, so assertSame can prove the same object was passed rather than a copy.
     */
    private ByteBuffer decoded;
    private final ByteBufferDecoder decoder = new ByteBufferDecoder() {
        @Override
        protected Metadata decodeBuffer(MetadataInputBuffer input, ByteBuffer byteBuff) {
            decoded = byteBuff;
            return new Metadata();
        }
    };

    private static MetadataInputBuffer input(byte... bytes) {
        MetadataInputBuffer input = new MetadataInputBuffer();
        input.data = ByteBuffer.wrap(bytes);
        return input;
    }

    @Test
    public void decodesBufferAtPositionZero() {
        MetadataInputBuffer input = input((byte) 7);
        decoder.decode(input);
        assertSame(input.data, decoded);
    }

    @Test
    public void refusesBufferNotAtPositionZero() {
        MetadataInputBuffer input = input((byte) 1, (byte) 2);
        // Moving the position to 1 makes decode throw IllegalArgumentException. An input with no
        // data throws NullPointerException.
        input.data.position(1);
        assertThrows(IllegalArgumentException.class, () -> decoder.decode(input));
        assertThrows(NullPointerException.class, () -> decoder.decode(new MetadataInputBuffer()));
    }
}
