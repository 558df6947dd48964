package com.dalvinia.net.http.auth.ntlm;

/**
 * The MD4 message digest (RFC 1320), which NTLM uses to hash passwords and
 * which the Java platform does not offer.
 */
final class Md4
{
  private Md4()
  {
  }

  static byte[] digest(byte[] message)
  {
    int padded = ((message.length + 8) / 64 + 1) * 64;
    byte[] data = new byte[padded];
    System.arraycopy(message, 0, data, 0, message.length);
    data[message.length] = (byte) 0x80;
    long bits = (long) message.length * 8;
    for (int i = 0; i < 8; i++) {
      data[padded - 8 + i] = (byte) (bits >>> (8 * i));
    }

    int a = 0x67452301, b = 0xefcdab89, c = 0x98badcfe, d = 0x10325476;
    int[] x = new int[16];
    for (int block = 0; block < padded; block += 64) {
      for (int i = 0; i < 16; i++) {
        int p = block + 4 * i;
        x[i] = (data[p] & 0xff) | (data[p + 1] & 0xff) << 8 | (data[p + 2] & 0xff) << 16 | (data[p + 3] & 0xff) << 24;
      }
      int aa = a, bb = b, cc = c, dd = d;
      for (int i = 0; i < 16; i += 4) {
        a = round1(a, b, c, d, x[i], 3);
        d = round1(d, a, b, c, x[i + 1], 7);
        c = round1(c, d, a, b, x[i + 2], 11);
        b = round1(b, c, d, a, x[i + 3], 19);
      }
      for (int i = 0; i < 4; i++) {
        a = round2(a, b, c, d, x[i], 3);
        d = round2(d, a, b, c, x[i + 4], 5);
        c = round2(c, d, a, b, x[i + 8], 9);
        b = round2(b, c, d, a, x[i + 12], 13);
      }
      int[] order = {0, 2, 1, 3};
      for (int i : order) {
        a = round3(a, b, c, d, x[i], 3);
        d = round3(d, a, b, c, x[i + 8], 9);
        c = round3(c, d, a, b, x[i + 4], 11);
        b = round3(b, c, d, a, x[i + 12], 15);
      }
      a += aa;
      b += bb;
      c += cc;
      d += dd;
    }

    byte[] out = new byte[16];
    int[] words = {a, b, c, d};
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        out[4 * i + j] = (byte) (words[i] >>> (8 * j));
      }
    }
    return out;
  }

  private static int round1(int a, int b, int c, int d, int x, int s)
  {
    return Integer.rotateLeft(a + ((b & c) | (~b & d)) + x, s);
  }

  private static int round2(int a, int b, int c, int d, int x, int s)
  {
    return Integer.rotateLeft(a + ((b & c) | (b & d) | (c & d)) + x + 0x5a827999, s);
  }

  private static int round3(int a, int b, int c, int d, int x, int s)
  {
    return Integer.rotateLeft(a + (b ^ c ^ d) + x + 0x6ed9eba1, s);
  }
}
