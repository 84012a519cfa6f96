package buffer.decode;

import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.MetadataInputBuffer;

import androidx.media3.common.util.Assertions;

import java.nio.ByteBuffer;

/**
 * A simple {@link Decoder} implementation that decodes purely from the {@link ByteBuffer} of the
 * input. The buffer must be at position 0 and backed by an array at offset 0.
 */
public abstract class ByteBufferDecoder implements Decoder {

  @Override
  public final Metadata decode(MetadataInputBuffer source) {
    // A null buffer is rejected here, so subclasses never see one.
    ByteBuffer byteBuffer = Assertions.checkNotNull(source.data);
    // Subclasses may index the backing array directly, so the array's indices must equal buffer
    // positions.
    Assertions.checkArgument(byteBuffer.position() == 0 && byteBuffer.hasArray() && byteBuffer.arrayOffset() == 0);
    return decodeBuffer(source, byteBuffer);
  }

  protected abstract Metadata decodeBuffer(MetadataInputBuffer input, ByteBuffer byteBuff);
}
