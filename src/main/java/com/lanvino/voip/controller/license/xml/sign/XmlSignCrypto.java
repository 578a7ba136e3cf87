/*
 * Produces and checks RSA signature values for XML signatures as Base64 text. crypt and mycrypt2
 * put a fixed DER prefix and a length byte in front of a digest and encrypt the result with a
 * private key. decrypt reverses this: it decodes and decrypts a Base64 value, strips block-type-1
 * padding, checks the same prefix and returns the embedded digest in Base64. All state is static:
 * decrypt and crypt store keysize minus 11 in maxDataSize before unpadV15 reads it, so the field
 * holds the value set by the latest of those calls.
 */
package com.lanvino.voip.controller.license.xml.sign;

import java.math.BigInteger;
import java.security.Key;
import java.security.PrivateKey;
import java.security.interfaces.RSAKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class XmlSignCrypto
{
    private static final int PAD_BLOCKTYPE_1 = 1;
    private static final int PAD_BLOCKTYPE_2 = 2;
    /**
     * Largest payload unpadV15 accepts after padding is removed; for a 256-byte modulus it is 245.
     */
    private static int maxDataSize;
    /**
     * Chunk sizes blockCipher passes to one doFinal call: up to 512 input bytes when decrypting
     * and up to 100 when encrypting.
     */
    private static int DECRYPTION_BYTE_LONG_BLOCKS = 512;
    private static int ENCRYPTION_BYTE_LONG_BLOCKS = 100;

    /**
     * Block type that unpadV15 requires as the first decrypted byte; with type 1, every padding
     * byte before the zero separator must be 0xff.
     */
    private static int type = PAD_BLOCKTYPE_1;

    /**
     * Prefix that prepareAsn1inDer writes before the digest length byte, and that
     * getsAsn1OctetStringFromDerPlain requires at the start of decrypted data; the code's own
     * comments treat it as the SHA-1 form.
     */
    private static byte[] asn1PrefixForSha1 = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04 };

    public static String decrypt(String input, Key key) throws Exception
    {
        Cipher cipher = Cipher.getInstance("RSA");
        int mode = Cipher.DECRYPT_MODE;

        // The key must implement RSAKey or the cast throws ClassCastException; a modulus shorter
        // than 64 bytes (512 bits) is rejected before any decryption.
        int keysize = getByteLength((RSAKey) key);
        if (keysize < 64)
        {
            throw new Exception("Padded size must be at least 64");
        }

        // 11 bytes are reserved for the minimum PKCS#1 v1.5 padding overhead, and unpadV15
        // compares its payload length against this value.
        maxDataSize = keysize - 11;
        cipher.init(Cipher.DECRYPT_MODE, key);

        byte[] bytes = XmlSignUtils.decodeBase64(input);
        // Decryption runs in chunks of up to 512 bytes, so a 256-byte signature from a 2048-bit
        // key is one doFinal call.
        byte[] decrypted = blockCipher(bytes, Cipher.DECRYPT_MODE, cipher);

        // unpadV15 expects the block-type byte at index 0, so the decrypted block must start
        // directly with it.
        byte[] decodedDigest = getsAsn1OctetStringFromDerPlain(unpadV15(decrypted)); // also removes ASN1 DER prefix.

        String outputStr = XmlSignUtils.encodeBase64(decodedDigest);

        return outputStr;

    }

    /**
     * Encrypts the prepared digest in one update/doFinal pass, without the key-size check,
     * chunking or maxDataSize update that crypt performs; the whole output buffer sized by
     * getOutputSize is Base64-encoded.
     */
    public static String mycrypt2(byte[] digestMessageCacnonicalSignedInfo, PrivateKey endPrivateKey) throws Exception
    {
        byte[] preparedForSigning = prepareAsn1inDer(digestMessageCacnonicalSignedInfo);
        Cipher cipher = Cipher.getInstance("RSA");

        cipher.init(Cipher.ENCRYPT_MODE, endPrivateKey);
        byte[] cipherText = new byte[cipher.getOutputSize(preparedForSigning.length)];
        int ctLength = cipher.update(preparedForSigning, 0, preparedForSigning.length, cipherText, 0);
        ctLength += cipher.doFinal(cipherText, ctLength);

        String signatureValuesEncoded = XmlSignUtils.encodeBase64(cipherText);
        return signatureValuesEncoded;
    }

    public static String crypt(byte[] digestMessageCacnonicalSignedInfo, PrivateKey endPrivateKey) throws Exception
    {
        byte[] preparedForSigning = prepareAsn1inDer(digestMessageCacnonicalSignedInfo);
        Cipher cipher = Cipher.getInstance("RSA");
        int mode = Cipher.ENCRYPT_MODE;

        // Same 64-byte modulus check as decrypt; maxDataSize is updated here even though
        // encryption does not read it.
        int keysize = getByteLength((RSAKey) endPrivateKey);
        if (keysize < 64)
        {
            throw new Exception("Padded size must be at least 64");
        }

        maxDataSize = keysize - 11;
        cipher.init(Cipher.ENCRYPT_MODE, endPrivateKey);

        // A 35-byte prepared digest is shorter than the 100-byte chunk, so it is encrypted in a
        // single doFinal call.
        byte[] crypted = blockCipher(preparedForSigning, Cipher.ENCRYPT_MODE, cipher);
        
        return XmlSignUtils.encodeBase64(crypted);
    }
    
    /**
     * Builds prefix + one length byte + digest; for a 20-byte digest that is 14 + 1 + 20 = 35
     * bytes. The length is cast to a signed byte, so the reader recovers it correctly only for
     * lengths up to 127.
     */
    public static byte[] prepareAsn1inDer(byte[] arg)
    {
        byte[] temp = new byte[1];
        temp[0] = (byte) arg.length;
        temp = XmlSignUtils.append(asn1PrefixForSha1, temp);
        temp = XmlSignUtils.append(temp, arg);

        return temp;

    }
    /**
     * Pads data shorter than 98 bytes to exactly 100 as 00 01, then 0xff bytes, then 00, then the
     * data; for example, 35 bytes get a 65-byte prefix holding 62 0xff bytes. Longer input is
     * returned unchanged.
     */
    public static byte[] pad(byte[] data)
    {
        if (data.length < (ENCRYPTION_BYTE_LONG_BLOCKS - 2))
        {

            int prefix_length = (ENCRYPTION_BYTE_LONG_BLOCKS - data.length);

            byte[] prefix = new byte[prefix_length];

            prefix[0x0] = 0x00;
            prefix[0x1] = 0x01;
            for (int i = 0x2; i < prefix_length - 1; i++)
            {
                prefix[i] = (byte) 0xff;
            }
            prefix[prefix_length - 1] = 0x00;

            data = XmlSignUtils.append(prefix, data);
        }
        return data;
    }

    /**
     * Skips the type byte, then the run of 0xff bytes, up to the first zero byte. For 01 ff ff 00
     * d1 d2, k ends at 4 and the result is d1 d2.
     */
    private static byte[] unpadV15(byte[] padded) throws Exception
    {
        int k = 0;
        if (padded[k] != type)
            throw new Exception("Blocktype mismatch: " + padded[1]);
        k++;

        while (true)
        {
            int b = (int) padded[k++] & 0xff;
            if (b == 0)
                break;
            // This check runs after the zero test, so a zero in the last byte still ends the scan
            // normally, with an empty payload.
            if (k == padded.length)
                throw new Exception("Padding string not terminated");
            if ((type == PAD_BLOCKTYPE_1) && (b != 0xff))
            {
                throw new Exception("Padding byte not 0xff: " + b);
            }
        }

        int n = padded.length - k;
        // Rejects a payload longer than keysize minus 11, which happens when fewer than the
        // minimum padding bytes preceded it.
        if (n > maxDataSize)
        {
            throw new BadPaddingException("Padding string too short");
        }
        byte[] data = new byte[n];
        System.arraycopy(padded, padded.length - n, data, 0x0, n);
        return data;

    }

    private static byte[] getsAsn1OctetStringFromDerPlain(byte[] signature) throws Exception
    {
        //Check if signature hast ASN1 DER prefix as expected
        for (int i = 0x0; i < asn1PrefixForSha1.length; i++)
        {
            if(signature[i] != asn1PrefixForSha1[i])
            {
                //ASN1 does not match Expected Structure for SHA1.
                //ASN1 may currently be malformed or cannot be handled
                throw new Exception("ASN1 structure in DER format for SHA1 is not as expected.");
            }
        }
        
        //Get length of Octet String
        int lengthOfData = signature[asn1PrefixForSha1.length];        
        // The total must be prefix, length byte and data with nothing extra; for a 20-byte digest
        // the decrypted data must be exactly 35 bytes.
        if(signature.length!= asn1PrefixForSha1.length + lengthOfData + 1 )
        {
            throw new Exception("Decrypted data has not expected length.");
        }
                
        byte[] data = new byte[lengthOfData];
        
        int j = 0x0;
        // The data is taken from the tail, which the length check above has shown starts right
        // after the length byte.
        for (int i = signature.length - lengthOfData; i < signature.length;i++)
        {
            data[j++] = signature[i];
        }

        return data;
    }

    
    /**
     * Splits the input into consecutive chunks, runs doFinal on each chunk and concatenates the
     * outputs. Encrypting 250 bytes gives chunks of 100, 100 and 50: at i = 100 and i = 200 the
     * full buffer is flushed, and at 200 the next buffer shrinks to 50 because 300 > 250.
     */
    private static byte[] blockCipher(byte[] bytes, int mode, Cipher cipher) throws IllegalBlockSizeException, BadPaddingException
    {
        byte[] scrambled = new byte[0];
        byte[] toReturn = new byte[0];
        int length = (mode == Cipher.ENCRYPT_MODE) ? ENCRYPTION_BYTE_LONG_BLOCKS : DECRYPTION_BYTE_LONG_BLOCKS;
        
        // Capping the chunk at the input length makes short input a single block; empty input
        // skips the loop and still makes one doFinal call on an empty buffer.
        if (length > bytes.length)
        {
            length = bytes.length;
        }
        
        //another byte array to hold the bytes that need to be encrypted
        byte[] buffer = new byte[length];
        
        for (int i = 0; i < bytes.length; i++)
        {   
            //if we've reached the max length, encrypt these bytes
            if (((i > 0) && (i % length == 0)))
            {   
                scrambled = cipher.doFinal(buffer);                
                //append the encrypted bytes to the |toReturn| byte array
                toReturn = XmlSignUtils.append(toReturn, scrambled);
                
                //check if the max length would be bypassed the next pass
                int newlength = length;
                // Only the last chunk can be shorter; the buffer is sized to the bytes that
                // remain, so no zero filler is enciphered.
                if ((i + length) > bytes.length)
                {   
                    //adjust the length so it only encrypts to the end of the array
                    newlength = (bytes.length - i);
                }
                
                //allocate a new buffer for the next block
                buffer = new byte[newlength];
            }
            
            //copy the current |byte| into the spot in the buffer for encrypting
            buffer[i % length] = bytes[i];
        }
        
        //this will run at the very least once, and it will run the remaining bytes in the buffer and return them
        scrambled = cipher.doFinal(buffer);
        
        //append the final bytes to |toReturn| and return it
        return XmlSignUtils.append(toReturn, scrambled);
    }

    private static int getByteLength(BigInteger b)
    {
        int n = b.bitLength();
        // Rounds the bit length up to whole bytes: 2048 bits give 256 bytes and 1025 bits give
        // 129.
        return (n + 7) >> 3;
    }

    private static int getByteLength(RSAKey key)
    {
        return getByteLength(key.getModulus());
    }

}
