package app.crypto;

import buffers.BufferedBlockCipher;
import engines.CipherEngine;
import modes.ChainedBlockCipher;
import params.KeyIvParameter;
import params.KeyParameter;

public class CipherStream {
	public BufferedBlockCipher cipher;
	
	public CipherStream(boolean encrypt, byte[] key, byte[] iv) {
		CipherEngine engine = new CipherEngine();
		ChainedBlockCipher mode = new ChainedBlockCipher(engine);
		cipher = new BufferedBlockCipher(mode);
		KeyIvParameter init = new KeyIvParameter(new KeyParameter(key), iv);
		cipher.init(encrypt, init);
	}
	
	public byte[] doFinal() {
		byte[] buf = new byte[cipher.getOutputSize(0)];
		
		try {
			int res = cipher.doFinal(buf, 0);
			if(res != buf.length) {
				byte[] rest = new byte[res];
				System.arraycopy(buf, 0, rest, 0, res);
				return rest;
			}
		} catch(Exception e) {
			// on failure the whole buffer is returned
		}

		return buf;
	}

	public byte[] update(byte[] input, int inOff, int len) {
		int outSize = cipher.getUpdateOutputSize(len); 
		byte[] out = outSize > 0 ? new byte[outSize] : null;
		cipher.processBytes(input, inOff, len, out, 0);
		return out;
	}
}
