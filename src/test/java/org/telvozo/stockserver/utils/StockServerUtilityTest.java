/*
 * Encrypts a known text with DES/ECB/PKCS5Padding and Base64, then checks that
 * StockServerUtility.decrypt gives back the plain text, so decrypt must read that same format.
 */
package org.telvozo.stockserver.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class StockServerUtilityTest {

  @Test
  void decryptTurnsTheEncryptedBase64TextIntoThePlainText() throws Exception {
    final Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[8], "DES"));
    final String encrypted = Base64.getEncoder().encodeToString(
        cipher.doFinal("stock-secret".getBytes(StandardCharsets.UTF_8)));
    assertEquals("stock-secret", StockServerUtility.decrypt(encrypted));
    assertEquals("", StockServerUtility.decrypt(""));
    // Input that is not encrypted Base64 text must fail with an unchecked exception.
    assertThrows(RuntimeException.class, () -> StockServerUtility.decrypt("not-des-text"));
  }
}
