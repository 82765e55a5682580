/*
 * Streams AES in CBC mode with padding. update passes bytes through the buffered cipher and
 * returns any whole blocks that are ready. doFinal flushes the rest and handles the padding, which
 * ends the stream.
 */
package app.crypto;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class CipherStream {
	public PaddedBufferedBlockCipher cipher;
	
	public CipherStream(boolean encrypt, byte[] key, byte[] iv) {
		AESEngine engine = new AESEngine();
		CBCBlockCipher mode = new CBCBlockCipher(engine);
		cipher = new PaddedBufferedBlockCipher(mode);
		ParametersWithIV init = new ParametersWithIV(new KeyParameter(key), iv);
		cipher.init(encrypt, init);
	}
	
	public byte[] doFinal() {
		// getOutputSize is only an upper bound. When decrypting, removing the padding yields fewer
		// bytes, so the result is cut down to res.
		byte[] buf = new byte[cipher.getOutputSize(0)];
		
		try {
			int res = cipher.doFinal(buf, 0);
			if(res != buf.length) {
				byte[] rest = new byte[res];
				System.arraycopy(buf, 0, rest, 0, res);
				return rest;
			}
		} catch(Exception e) {
			throw new IllegalStateException(e);
		}

		return buf;
	}

	public byte[] update(byte[] input, int inOff, int len) {
		int outSize = cipher.getUpdateOutputSize(len); 
		// While no block is complete the cipher keeps the bytes buffered and null is returned, so
		// callers must handle a null result.
		byte[] out = outSize > 0 ? new byte[outSize] : null;
		cipher.processBytes(input, inOff, len, out, 0);
		return out;
	}
}
