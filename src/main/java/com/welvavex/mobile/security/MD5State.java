package com.welvavex.mobile.security;

/**
 * MD5State holds the intermediate state of the MD5 algorithm
 * as it is being calculated.
 * The state of the algorithm includes the 16-byte MD5
 *    intermediate state.
 * The MD5 algorithm operates on 16-word (64-byte) blocks so we must
 *  keep around 0-63 bytes.
 * For the padding step, we need to know the 64-bit count (block # 
 *  shifted by 2^6).
 */
class MD5State 
{
  byte [] buffer = new byte[64];
  long count = 0;
  int [] state = new int[4];

  public MD5State()
  {
    // Standard MD5 initial chaining values. Any change gives wrong digests.
    state[0] = 0x67452301;
    state[1] = 0xefcdab89;
    state[2] = 0x98badcfe;
    state[3] = 0x10325476;
  }

  /**
   * The arrays are copied element by element, so later updates to either state never affect the
   * other.
   */
  public MD5State(MD5State source)
  {
    this();
    for (int i = 0; i < buffer.length; ++i) buffer[i] = source.buffer[i];
    for (int i = 0; i < state.length; ++i) state[i] = source.state[i];
    count = source.count;
  }

}
