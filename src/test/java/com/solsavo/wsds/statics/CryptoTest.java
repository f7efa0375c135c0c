/*
 * Checks that Crypto.Encrypt hides the text in Base64 framed by fixed markers, and that Decrypt
 * restores it.
 */
package com.solsavo.wsds.statics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.solsavo.wsds.AppTestBase;

import org.junit.Test;

public class CryptoTest extends AppTestBase {
	@Test
	public void encryptedTextCarriesTheDeviceIdAndDecryptsBackEvenWhenLong() {
		// The second text's encoded form exceeds 76 characters, where Base64.DEFAULT inserts line
		// breaks.
		for (String text : new String[] { "admin123", "pässwörd with spaces, long enough to wrap a Base64 line: 0123456789" }) {
			String secret = Crypto.Encrypt(text);
			assertFalse(secret.contains(text));
			String inner = new String(Base64.decode(secret, Base64.DEFAULT));
			assertTrue(inner.startsWith("A1B2C") && inner.endsWith("3D4E5"));
			assertEquals(text, Crypto.Decrypt(secret));
		}
	}
}
