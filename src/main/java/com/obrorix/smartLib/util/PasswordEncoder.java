package com.obrorix.smartLib.util;

import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class PasswordEncoder {

  private static final String LOG_TAG = "PasswordEncoder";
  private static final BigInteger PUBLIC_EXP_BIG = new BigInteger("65537", 10);
  private static final BigInteger MODULUS_BIG =
	  new BigInteger("123909835327331321572532387398289732581770744053956922170126905297622727881419487342125513774278581876730642104836285746530004240550020300197737007539294134842157563853495618257997599974172047975437770803809549709531962207004696796298479686582336246151717247308991505953073477022961043398705500439261769761413", 10);

  /**
   * Encrypts with the built-in RSA public key and PKCS#1 v1.5 padding. Input may be at most the
   * modulus length in bytes minus 11. Returns null on any failure.
   */
  private static byte[] encode(byte[] xiBytes) {
    byte[] encryptedBytes = null;

    try {
      // variables
      KeyFactory keyFactory;
      PublicKey keyPublic;
      RSAPublicKeySpec keySpec;
      Cipher cipher;

      // create the key factory
      keyFactory = KeyFactory.getInstance("RSA");

      // create the public key spec form the values
      keySpec = new RSAPublicKeySpec(MODULUS_BIG, PUBLIC_EXP_BIG);

      // generate the public key
      keyPublic = keyFactory.generatePublic(keySpec);

      // create the cipher
      cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

      // initialise the cipher for encryption, with the public key
      cipher.init(Cipher.ENCRYPT_MODE, keyPublic);

      // perform the encryption
      encryptedBytes = cipher.doFinal(xiBytes);

    } catch (Exception e) {
      Log.e(LOG_TAG, "Error during encoding", e);
    }

    return encryptedBytes;
  }


  /**
   * The password's UTF-8 bytes are encrypted, then Base64-encoded with NO_WRAP | URL_SAFE:
   * no line breaks, and '-' and '_' in place of '+' and '/'. A null from encode makes
   * encodeToString throw, which is caught here, so the result is null.
   */
  public static String convert(String password) {
	String encodedPassword = null;
	final byte[] encoded;
	try {
	  encoded = encode(password.getBytes("UTF-8"));
	  encodedPassword = Base64.encodeToString(encoded, Base64.NO_WRAP | Base64.URL_SAFE);
	} catch (Exception e) {
	  Log.e(LOG_TAG, "Error during encoding", e);
	}
	return encodedPassword;
  }

}
