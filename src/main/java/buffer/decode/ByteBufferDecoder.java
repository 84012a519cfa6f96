package buffer.decode;

import model.Result;

import util.Checks;

import java.nio.ByteBuffer;

/**
 * A simple {@link Decoder} implementation that decodes purely from the {@link ByteBuffer} of the
 * input. The buffer must be at position 0 and backed by an array at offset 0.
 */
public abstract class ByteBufferDecoder implements Decoder {

  @Override
  public final Result decode(Input source) {
    // A null buffer is rejected here, so subclasses never see one.
    ByteBuffer byteBuffer = Checks.checkNotNull(source.data);
    // Subclasses may index the backing array directly, so the array's indices must equal buffer
    // positions.
    Checks.checkArgument(byteBuffer.position() == 0 && byteBuffer.hasArray() && byteBuffer.arrayOffset() == 0);
    return decodeBuffer(source, byteBuffer);
  }

  protected abstract Result decodeBuffer(Input input, ByteBuffer byteBuff);
}
