package com.zennobex.HyperJGX;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHACode
{
    /**
     * The SHA-1 digest of the text's UTF-8 bytes, folded into a long by XOR of its 8-byte
     * slices. The same text gives the same code on every run.
     */
    public static long getCode(String s)
    {
        byte[] d;
        try
        {
            d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
        long code = 0;
        for (int i = 0; i < d.length; i++)
            code ^= (long)(d[i] & 0xFF) << ((i % 8) * 8);
        return code;
    }
}
