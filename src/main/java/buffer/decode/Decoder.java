package buffer.decode;

import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.MetadataInputBuffer;

/** Decodes a {@link MetadataInputBuffer} of encoded data into {@link Metadata}. */
public interface Decoder {

  /**
   * Decodes the data from the given input.
   */
  Metadata decode(MetadataInputBuffer data);
}
