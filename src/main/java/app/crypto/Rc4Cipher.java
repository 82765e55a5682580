/*
 * Implements RC4. scheduleKey fills the 256-byte permutation from a key and resets i and j, and
 * crypt XORs data with the keystream. The permutation and both indexes persist between calls, so
 * successive crypt calls continue one stream, and a key must be scheduled before any crypt call.
 */
package app.crypto;

public class Rc4Cipher {
    public byte [] state;
    public int i;
    public int j;

    public Rc4Cipher() {
        state = new byte[256];
    }

    public void cryptInPlace(byte[] inOut) {
    	crypt(inOut, 0, inOut.length, inOut, 0);
    }

    public void cryptInPlaceRange(byte[] inOut, int offset, int length) {
    	crypt(inOut, offset, length, inOut, offset);
    }
    
    public void crypt(byte[] inMsg, int inOffset, int length, byte[] outMsg,int outOffset) {
        int stateIndex;
       
    	for (int k = inOffset, len = length + inOffset; k < len; k++) {
    		this.i = (this.i + 1) & 255;
     		byte s = this.state[this.i];
    		this.j = (this.j + s) & 255;
    		this.state[this.i] = this.state[this.j];
    		this.state[this.j] = s;
    		stateIndex = (this.state[this.i] + s) & 255;
    		// outOffset - inOffset + k maps input position k to the matching output position, so
    		// input and output can be the same array at the same offset.
    		outMsg[outOffset - inOffset + k] = (byte) (inMsg[k] ^ this.state[stateIndex]);
    	}
    }
    public void cryptInto(byte [] inMsg,byte [] outMsg) {
        crypt(inMsg,0,inMsg.length,outMsg,0);
    }
    public void initKey(byte [] key){
        scheduleKey(key,0,key.length);
    }
    public void scheduleKey(byte [] key,int pos,int length){
        for(int i = 0;i < 256;i++){
            this.state[i] = (byte)i;
        }
        this.i = 0;
        this.j = 0;
        int i1 = 0;
        int j1 = 0;
        for(int i0 = 0;i0 < 256;i0++){
            // Java adds the signed bytes before masking, so the sum is reduced mod 256: -16 + 5 +
            // 0 gives -11 & 0xff = 245. The modulo below wraps the key index, so length must be at
            // least 1.
            j1 = key[i1++ + pos] + state[i0] + j1 & 0xff;
            // swap state[i0] and state[j1]
            byte tmp = state[i0];
            state[i0] = state[j1];
            state[j1] = tmp;
            i1 = i1 % length;
        }
    }
}
