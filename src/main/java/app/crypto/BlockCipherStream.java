package app.crypto;

import ciphers.BlockCipher;
import engines.CipherEngine;
import modes.ChainedBlockCipher;
import params.KeyParameter;

public class BlockCipherStream {
	public BlockCipher cipher;
	
    public BlockCipherStream(boolean encrypt, byte[] key) {
    	CipherEngine engine = new CipherEngine();
    	cipher = new ChainedBlockCipher(engine);
		KeyParameter init = new KeyParameter(key);
		cipher.init(encrypt, init);
    }
    
    public byte[] processBlocks(byte[] input, int inOff, int length) {
		if (length % cipher.getBlockSize() != 0)
			throw new IllegalArgumentException("Not multiple of block: " + length);

		byte[] out = new byte[length]; 
		int outOff = 0;
		
		while (length > 0) {
			cipher.processBlock(input, inOff, out, outOff); 
            length -= cipher.getBlockSize();
            outOff += cipher.getBlockSize();
            inOff += cipher.getBlockSize();
		}
			
    	return out;
    }
}
