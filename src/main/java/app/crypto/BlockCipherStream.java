/*
 * Encrypts or decrypts whole AES blocks in CBC mode with a key given once at construction.
 * processBlocks runs each block through the same cipher object, so the chaining state carries over
 * from one call to the next.
 */
package app.crypto;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

public class BlockCipherStream {
	public BlockCipher cipher;
	
    public BlockCipherStream(boolean encrypt, byte[] key) {
    	AESEngine engine = new AESEngine();
    	cipher = new CBCBlockCipher(engine);
		KeyParameter init = new KeyParameter(key);
		cipher.init(encrypt, init);
    }
    
    public byte[] processBlocks(byte[] input, int inOff, int length) {
		// Input must be whole blocks. For AES's 16-byte block, 48 bytes gives three processBlock
		// calls, while 40 bytes throws.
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
