package buffer.decode;

import model.Result;

/** Decodes an {@link Input} of encoded data into a {@link Result}. */
public interface Decoder {

  /**
   * Decodes the data from the given input.
   */
  Result decode(Input data);
}
