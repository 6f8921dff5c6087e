/*
 * Turns Base64 text back into plain text by decrypting it with DES in ECB mode and PKCS5 padding,
 * using a fixed key held in a static field.
 */
package org.telvozo.stockserver.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class StockServerUtility {

  private static final SecretKey KEY = new SecretKeySpec(new byte[] { 0, 0, 0, 0, 0, 0,
      0, 0 }, "DES");
  private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

  public static String decrypt(String sValue) {
    // Null or empty input is returned unchanged rather than rejected.
    if (sValue == null || sValue.length() == 0) {
      return sValue;
    }
    try {
      byte[] input = sValue.getBytes("UTF-8");
      byte[] encrypted = Base64.decodeBase64(input);

      Cipher cipher = Cipher.getInstance(TRANSFORMATION);

      // Now we can decrypt the text.
      cipher.init(Cipher.DECRYPT_MODE, KEY, cipher.getParameters());
      // The decrypted bytes become a String in the platform default charset.
      return new String(cipher.doFinal(encrypted));
    } catch (Exception e) {
      throw new RuntimeException("CryptoUtility.decrypt() - Can't init cipher", e);
    }
  }

}
