/*
 * Hashes the UTF-8 bytes of the text with MD5 and returns the digest as hex.
 */
package com.vallavel.sdk.connect.cloud;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.*;

public class MD5Utils {

  // 32 lower-case hex digits
  public static String encodeMD5(String text) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
      // BigInteger drops leading zero bytes, so %032x pads back to 32 digits: a digest starting
      // with byte 0x0f prints as 0f.., not f...
      return String.format("%032x", new BigInteger(1, digest));
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide MD5, so this is not expected to happen.
      throw new IllegalStateException(e);
    }
  }
}
