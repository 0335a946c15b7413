/*
 * Returns a per-installation identifier: on first use it writes a random UUID to a file in app
 * storage if none exists, reads it back and caches it in memory, so the value stays the same
 * across launches while that file is kept.
 */
package com.quavinia.prince;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class DeviceInfo
{
    private static String cachedId;

    public static synchronized String getInstallationId()
    {
        if(cachedId == null)
        {
            MainApplication context = MainApplication.getInstance();
            File key = new File(context.getFilesDir(), "INSTALLATION");

            try
            {
                if(!key.exists())
                    writeInstallationFile(key);
                cachedId = readInstallationFile(key);
            }
            catch(Exception e)
            {
                // Any read or write failure surfaces as an unchecked exception rather than a null
                // id.
                throw new RuntimeException(e);
            }
        }
        return cachedId;
    }

    private static String readInstallationFile(File key) throws IOException
    {
        RandomAccessFile file = new RandomAccessFile(key, "r");
        // The whole file is read, sized from its length; UUID text is ASCII, so decoding with the
        // default charset returns what was written.
        byte[] bytes = new byte[(int)file.length()];
        file.readFully(bytes);
        file.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(File key) throws IOException
    {
        FileOutputStream out = new FileOutputStream(key);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }
}
