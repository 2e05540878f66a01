/*
 * Encrypts and decrypts strings with one DES key derived from an app string resource, and carries
 * the ciphertext as Base64 text without line breaks. The constructor builds the key once. After
 * that, encrypt and decrypt share a single Cipher and re-initialize it in the needed mode at the
 * start of every call, so the two can be called in any order.
 */
package org.ixdelor.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.ixdelor.R;

public class CryptoLocal {

	   private static final String UNICODE_FORMAT = "UTF8";
	   public static final String DES_ENCRYPTION_SCHEME = "DES";
	   private static final String TAG = "CryptoLocal";
	   private Cipher cipher;
	   SecretKey key;

	   public CryptoLocal(Context c) throws Exception {
		   String keystr = c.getResources().getString(R.string.ws_key);
	       // DESKeySpec uses the first 8 bytes of the UTF-8 resource text and throws if there are
	       // fewer, which makes the constructor fail.
	       KeySpec myKeySpec = new DESKeySpec(keystr.getBytes(UNICODE_FORMAT));
	       SecretKeyFactory mySecretKeyFactory = SecretKeyFactory.getInstance(DES_ENCRYPTION_SCHEME);
	       cipher = Cipher.getInstance(DES_ENCRYPTION_SCHEME);
	       key = mySecretKeyFactory.generateSecret(myKeySpec);
	   }

	   public String encrypt(String cleartext) throws Exception {
		   // Stays null if any step fails, including a null input. The error is only logged, so
		   // callers get null rather than an exception despite the throws clause.
		   String encryptedString = null;
		   try{
		       cipher.init(Cipher.ENCRYPT_MODE, key);
		       
		       byte[] plainText = cleartext.getBytes(UNICODE_FORMAT);
		       encryptedString = Base64.encodeToString(cipher.doFinal(plainText), Base64.NO_WRAP);	 
		   }catch (Exception e) {
			   Log.e(TAG, "Error encriptando", e);
		   }
		   return encryptedString;
	   }
	   
	   public String decrypt(String encrypted) throws Exception {
		   // Follows the same contract as encrypt: bad Base64, a wrong key or bad padding is
		   // logged and returns null.
		   String decryptedText = null;
		   try{
		       cipher.init(Cipher.DECRYPT_MODE, key);
		       
		       byte[] encryptedText = Base64.decode(encrypted,Base64.NO_WRAP);
		       byte[] plainText = cipher.doFinal(encryptedText);
		       decryptedText = bytes2String(plainText);
		   }catch (Exception e) {
			   Log.e(TAG, "Error desencriptando", e);
		   }
		   return decryptedText;
	   }

	   private static String bytes2String(byte[] bytes) {
		   String s;
		   try{
		     s = new String(bytes, UNICODE_FORMAT);
		   }catch(UnsupportedEncodingException ex){
			   Log.e(TAG, "Error desencriptando data", ex);
			   // Falls back to the platform default charset.
			   s = new String(bytes);
		   }
		     return s;
		   }
	   
	}
