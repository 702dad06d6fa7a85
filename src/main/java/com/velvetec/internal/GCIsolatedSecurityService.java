/*
 * Decrypts a wrapped stream in 8-byte blocks as it is read. fillBlock pulls the next full block
 * from the wrapped stream, and decryptBlock reverses a TEA-style Feistel cipher on it in place,
 * using four round keys built in the constructor. read, read(byte[]), skip and available all serve
 * bytes from that decrypted block. A one-byte read-ahead held in pending marks the last block,
 * whose final byte gives how many trailing bytes to drop.
 */
package com.velvetec.internal;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that decrypts 8-byte blocks of the underlying stream.
 * In mode 3 each decrypted block is additionally XORed with the previous
 * ciphertext block (starting from the given IV). The last byte of the final
 * block holds the number of padding bytes to drop.
 */
public final class GCIsolatedSecurityService extends FilterInputStream {
    /**
     * The constructor clamps this to 5..16, so 3 becomes 5 and 20 becomes 16.
     */
    private int rounds;
    private final int mode;
    private int k0;
    private int k1;
    private int k2;
    private int k3;
    
    private byte[] block = new byte[8];
    /**
     * Used in mode 3 only: starts as the IV, then holds the previous block's ciphertext.
     */
    private byte[] chain = new byte[8];
    /**
     * Used in mode 3 only: a copy of the ciphertext taken before in-place decryption, so it can
     * become the next chain value.
     */
    private byte[] savedBlock = new byte[8];
    
    /**
     * Starts at 8 so the first read triggers a fill; blockLen is how many bytes of block may be
     * served.
     */
    private int blockPos = 8;
    private int blockLen = 8;
    /**
     * Integer.MAX_VALUE means no read-ahead byte has been taken yet; otherwise this holds the next
     * raw byte, or -1 at end of input.
     */
    private int pending = Integer.MAX_VALUE;
    
    /**
     * (√5 − 1)·2^15 ≈ 40503 (0x9E37); the short cast wraps it to −25033, which is sign-extended
     * wherever it is multiplied as an int.
     */
    private static final short DELTA = (short)(int)((Math.sqrt(5.0d) - 1.0d) * Math.pow(2.0d, 15.0d));

    public GCIsolatedSecurityService(InputStream in, int[] key, int detail, byte[] iv, int rounds, int mode) throws IOException {
        super(in);
        
        this.rounds = Math.min(Math.max(rounds, 5), 16);
        this.mode = mode;
        
        // mode 3 chains blocks starting from the IV
        if (mode == 3) {
            // iv must hold at least 8 bytes.
            System.arraycopy(iv, 0, chain, 0, chain.length);
        }
        
        // key[0] becomes the high 32 bits and key[1] the low 32 bits; masking keeps a negative int
        // from spreading sign bits into the other half.
        long k = (((long)key[0] & 0xffffffffL) << 32) | ((long)key[1] & 0xffffffffL);
        
        if (detail == 0) {
            k0 = (int)k;
            // When detail is 0, k0 is key[1] and k2 is key[0], while k1 and k3 come from k shifted
            // right by 3 and mixed with DELTA.
            k1 = (int)((k >> 3) * (long)DELTA >> 32);
            k2 = (int)(k >> 32);
            k3 = (int)((k >> 3) + (long)DELTA);
        }
        else {
            k0 = (int)k;
            // k1 wraps on overflow; k2 keeps only the low 32 bits, which is key[1] XOR detail; k3
            // is key[0].
            k1 = k0 * detail;
            k2 = (int)(k ^ (long)detail);
            k3 = (int)(k >> 32);
        }
    }
    
    private void decryptBlock() {
        if (mode == 3) {
            System.arraycopy(block, 0, savedBlock, 0, block.length);
        }
        
        // Bytes are read big-endian; each mask strips the sign extension of a negative byte.
        int y = (block[0] << 24 & 0xff000000) + (block[1] << 16 & 0xff0000) + (block[2] << 8 & 0xff00) + (block[3] & 0xff);
        int z = (block[4] << 24 & 0xff000000) + (block[5] << 16 & 0xff0000) + (block[6] << 8 & 0xff00) + (block[7] & 0xff);
        
        int sum = 0;
        int rounds = this.rounds;
        
        while (sum < rounds) {
            // The multiplier runs from rounds down to 1: with 5 rounds, delta is 5·DELTA = −125165
            // first and DELTA last.
            int delta = DELTA * (rounds - sum);
            // + binds tighter than ^, so this is ((y<<4)+k2) ^ (y+delta) ^ ((y>>>5)+k3); in each
            // round z is undone before y.
            z -= (y << 4) + k2 ^ y + delta ^ (y >>> 5) + k3;
            y -= (z << 4) + k0 ^ z + delta ^ (z >>> 5) + k1;
            ++sum;
        }
        
        block[0] = (byte)(y >> 24);
        block[1] = (byte)(y >> 16);
        block[2] = (byte)(y >> 8);
        block[3] = (byte)y;
        block[4] = (byte)(z >> 24);
        block[5] = (byte)(z >> 16);
        block[6] = (byte)(z >> 8);
        block[7] = (byte)z;
        
        if (mode == 3) {
            // This is CBC-style decryption: XOR with the previous ciphertext (or the IV), then
            // make this block's ciphertext the next chain value.
            for (int i = 0; i < 8; i++)
                block[i] ^= chain[i];
            
            System.arraycopy(savedBlock, 0, chain, 0, savedBlock.length);
        }
    }
    
    // Reads and decrypts the next block once the current one is used up;
    // one byte is read ahead to detect the final (padded) block.
    private int fillBlock() throws IOException {
        if (pending == Integer.MAX_VALUE) {
            pending = in.read();
        }
        
        if (blockPos == 8) {
            block[0] = (byte)pending;
            if (pending >= 0) {
                int count = 1;
                
                // Keeps reading until 8 bytes are in hand or read returns 0 or less.
                while (true) {
                    int len = in.read(block, count, 8 - count);
                    if (len <= 0) break;
                    if ((count += len) >= 8) break;
                }
                
                // A partial trailing block is rejected; an input that is empty from the start
                // reaches the throw in the else branch instead.
                if (count < 8) {
                    throw new IllegalStateException("unexpected block size");
                }
                
                decryptBlock();
                // This read-ahead byte is -1 exactly when the block just decrypted is the last
                // one.
                pending = in.read();
                blockPos = 0;
                
                if (pending < 0) {
                    // If the last byte is 3, blockLen is 5 and three bytes are dropped; because
                    // blockPos then stops below 8, no further refill happens and read returns -1.
                    blockLen = (8 - (block[7] & 0xff));
                }
                else {
                    blockLen = 8;
                }
            }
            else {
                throw new IllegalStateException("unexpected block size");
            }
        }
        
        return blockLen;
    }
    
    @Override
    public final int available() throws IOException {
        fillBlock();
        // Counts only the bytes left in the current block, not the whole stream, and may block
        // while fetching one.
        return blockLen - blockPos;
    }
    
    @Override
    public final int read() throws IOException {
        fillBlock();
        if (blockPos < blockLen) {
            return block[blockPos++] & 0xff;
        }
        else {
            return -1;
        }
    }
    
    @Override
    public final long skip(long len) throws IOException {
        long i = 0;
        // Skipping goes byte by byte through read, so skipped bytes still pass through decryption
        // and chaining.
        while (i < len) {
            int b = read();
            if (b == -1)
                break;
            i++;
        }
        return i;
    }
    
    @Override
    public final int read(byte[] data, int offset, int length) throws IOException {
        int endOffset = offset + length;
        int i = offset;
        
        for (i = offset; i < endOffset; i++) {
            // fillBlock refills whenever blockPos reaches 8, so one call can span several blocks.
            fillBlock();
            if (blockPos < blockLen) {
                data[i] = block[blockPos++];
            }
            else if (i == offset) {
                return -1;
            }
            else {
                // With length 10 and 4 bytes left in the final block, the loop stops at i =
                // offset+4 and returns 10 − 6 = 4; a length of 0 returns 0.
                return length - (endOffset - i);
            }
        }
        
        return length;
    }
    
    @Override
    public final boolean markSupported() {
        // Decryption and chaining state cannot be rewound, so mark and reset are not offered.
        return false;
    }
}
