/*
 * Stand-in for the host application's com.sl.surveyor.utils.StringUtils, whose library a real
 * installation keeps in WEB-INF/lib: only the members the tools and the stand-in data layer call.
 * Passwords are encoded with AES under a key kept in WEB-INF/encryption.key (Base64 text), which
 * initEncryption creates there when the installation has none.
 */
package com.sl.surveyor.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class StringUtils
{
    static final String KEY_FILE = "encryption.key";

    private static SecretKeySpec key = null;

    /*
     * Brief:  Load the installation's key from webinfDir, creating it on first use.
     */
    public static void initEncryption(File webinfDir)
    {
        File keyFile = new File(webinfDir, KEY_FILE);
        try
        {
            if (!keyFile.exists())
            {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(128);
                Files.write(keyFile.toPath(), Base64.getEncoder().encode(generator.generateKey().getEncoded()));
            }
            String text = new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII).trim();
            key = new SecretKeySpec(Base64.getDecoder().decode(text), "AES");
        }
        catch (GeneralSecurityException | IOException e)
        {
            throw new IllegalStateException("Unable to initialize encryption from " + keyFile, e);
        }
    }

    public static String encode(String plain)
    {
        return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decode(String encoded)
    {
        return new String(crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(encoded)), StandardCharsets.UTF_8);
    }

    private static byte[] crypt(int mode, byte[] input)
    {
        if (key == null)
        {
            throw new IllegalStateException("Encryption is not initialized");
        }
        try
        {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, key);
            return cipher.doFinal(input);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("Unable to encode or decode a value", e);
        }
    }
}
