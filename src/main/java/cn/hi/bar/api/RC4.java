/*
 * Implements the RC4 stream cipher used on message bodies by SocketClient. Each method builds a
 * 256-entry state from the key and runs key scheduling. It then XORs every input byte with the
 * next keystream byte into a new array of the same length. The two methods are identical, so
 * either one undoes the other with the same key. The state is rebuilt on each call, so every
 * buffer starts a fresh keystream.
 */
package cn.hi.bar.api;

public class RC4
{
     
    public static byte[] RC4_EncryptionBuffer(byte[] buffer_in, String password_key)
    {
    	byte[] buffer_out;
    	int keylen=password_key.toCharArray().length;
    	int orgKeylen = keylen;
		char[] Sbox =new char[2000];
    	char[] Sbox2=new char[2000];
    	String SecuredKey = "default_key_placeholder";
    	char[] OurUnSecuredKey =SecuredKey.toCharArray();
    	int OurKeyLen = OurUnSecuredKey.length;
    	
    	int i = 0;
    	while (i < 256)
    	{
    		Sbox[i] = (char)(i);
    		i++;
    	}
    	int j = 0;
    	  
    	// A non-empty key fills Sbox2 from its characters. An empty key falls back to the built-in
    	// string, repeated across all 256 entries.
    	if (keylen > 0)
    	{
    		i = 0;
    		while (i < 256)
    		{
    			if (j == keylen) 
    				j = 0;    			
    			if (orgKeylen > j+1)
    			{
    				Sbox2[i] = password_key.charAt(j);
    				j++;
    			}
    			i++;
    		}
    	} else {	
    		i = 0;
    		while (i < 256)
    		{
    			if (j == OurKeyLen) 
    				j = 0;    			

    			Sbox2[i] = OurUnSecuredKey[j]; 
    			j++;    			
    			i++;
    		}
    	}
    	
    	j = 0;
    	i = 0;
    	while (i < 256) //KEY-SCHEDULING ALGORITHM
    	{
    		// Key characters can exceed 255, but the modulo keeps j between 0 and 255, within the
    		// 256 used entries.
    		j = (j + Sbox[i] + Sbox2[i]) % 256;
    		char temp = Sbox[i];
    		Sbox[i] = Sbox[j];
    		Sbox[j] = temp;
    		i++;
    	}
    	  
    	i = 0;
    	j = 0;
    	int X;
    	buffer_out = new byte[buffer_in.length];
    	for ( X = 0; X < buffer_in.length; X++) 
	    {
    		i++; 
    		i = i % 256;
    		j = j + Sbox[i];
    		j = j % 256;
    		
    		char temp = Sbox[i];
    		Sbox[i] = Sbox[j];
    		Sbox[j] = temp;
    		// The keystream byte is the state entry at (S[i] + S[j]) mod 256. XOR with it is its
    		// own inverse, which is why decryption repeats these steps.
    		int t = (Sbox[i] + Sbox[j]) % 256;
    		char k = Sbox[t];
    		buffer_out[X] = (byte) (buffer_in[X] ^ k);
    	}  
        
        return buffer_out;
    }

    /**
     * Same steps as RC4_EncryptionBuffer, so it returns the plaintext for the key that was used to
     * encrypt.
     */
    public static byte[] RC4_DecryptionBuffer(byte[] buffer_in,String password_key)
    {
    	byte[] buffer_out;
    	int keylen=password_key.toCharArray().length;
    	int orgKeylen = keylen;
		char[] Sbox =new char[2000];
    	char[] Sbox2=new char[2000];
    	String SecuredKey = "default_key_placeholder";
    	char[] OurUnSecuredKey =SecuredKey.toCharArray();
    	int OurKeyLen = OurUnSecuredKey.length;
    	int i = 0;
    	while (i < 256)
    	{
    		Sbox[i] = (char)(i);
    		i++;
    	}
    	int j = 0;
    	if (keylen > 0)
    	{
    		i = 0;
    		while (i < 256)
    		{
    			if (j == keylen) 
    				j = 0;    			
    			if (orgKeylen > j+1)
    			{
    				Sbox2[i] = password_key.charAt(j);
    				j++;
    			}
    			i++;
    		}
    	} else {	
    		i = 0;
    		while (i < 256)
    		{
    			if (j == OurKeyLen) 
    				j = 0;    			

    			Sbox2[i] = OurUnSecuredKey[j]; 
    			j++;    			
    			i++;
    		}
    	}

    	j = 0;
	    i = 0;
    	while (i < 256) //KEY-SCHEDULING ALGORITHM
	    {
	    	j = (j + Sbox[i] + Sbox2[i]) % 256;
	    	char temp = Sbox[i];
	    	Sbox[i] = Sbox[j];
	    	Sbox[j] = temp;
	    	i++;
	    }
    	  
    	i = 0;
    	j = 0;
    	int X;
    	buffer_out = new byte[buffer_in.length];
    	for ( X = 0; X < buffer_in.length; X++) //PSEUDO-RANDOM GENERATION ALGORITHM
	    {
	    	i++; 
	    	i = i % 256;
	    	j = j + Sbox[i];
	    	j = j % 256;
	    		
	    	char temp = Sbox[i];
	    	Sbox[i] = Sbox[j];
	    	Sbox[j] = temp;
	    	int t = (Sbox[i] + Sbox[j]) % 256;
	    	char k = Sbox[t];
	    	buffer_out[X] = (byte) (buffer_in[X] ^ k);
	    }  
    	
        return buffer_out;
    }
}
