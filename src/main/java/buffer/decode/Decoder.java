package buffer.decode;

import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.MetadataInputBuffer;

/** Decodes an {@link Input} of encoded data into a {@link Result}. */
public interface Decoder {

  /**
   * Decodes the data from the given input.
   */
  Metadata decode(MetadataInputBuffer data);
}
