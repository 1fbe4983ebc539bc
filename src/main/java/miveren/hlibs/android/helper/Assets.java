/*
 * Reads packaged app assets and plain files into memory and returns them as text or bytes. The
 * asset readers copy the stream in 1 KB chunks into a ByteArrayOutputStream, and
 * try-with-resources closes the asset stream. On any IOException they return an empty string or an
 * empty array. A missing asset and an empty one therefore look the same to the caller.
 */
package miveren.hlibs.android.helper;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Assets {
    /**
     * Collects every byte before decoding, so a multi-byte UTF-8 character that spans two 1 KB
     * chunks is still decoded whole.
     */
    public static String readAssetText(Context pContext, String pAssetName) {
        try (InputStream stream = pContext.getAssets().open(pAssetName)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] arrData = new byte[1024];
            int read = 0;
            // read returns how many bytes it filled, so only that many are copied and a short
            // final chunk adds no stale bytes.
            while ((read = stream.read(arrData)) != -1) {
                baos.write(arrData, 0, read);
            }
            return baos.toString("UTF-8");
        } catch (IOException ex) {
            // Asset missing or unreadable
        }
        return "";
    }

    /**
     * Works like readAssetText but returns the raw bytes without decoding them.
     */
    public static byte[] readAssetByte(Context pContext, String pAssetName) {
        try (InputStream stream = pContext.getAssets().open(pAssetName)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] arrData = new byte[1024];
            int read = 0;
            while ((read = stream.read(arrData)) != -1) {
                baos.write(arrData, 0, read);
            }
            return baos.toByteArray();
        } catch (IOException ex) {
            // Asset missing or unreadable
        }
        return new byte[]{};
    }


    /**
     * Reads a filesystem path line by line with the reader's default charset. A missing file or
     * any exception gives "".
     */
    public static String readStringFile(String path) {
        File fl = new File(path);
        if (fl.exists()) {
            try {
                BufferedReader inputReader = new BufferedReader(new InputStreamReader( new FileInputStream(fl))) ;
                StringBuilder builder = new StringBuilder();
                String line = "";
                // readLine strips "\n" or "\r\n", and the loop adds '\n' after every line,
                // including the last. For example "a\r\nb" comes back as "a\nb\n".
                do {
                    line = inputReader.readLine();
                    if (line != null) {
                        builder.append(line);
                        builder.append('\n');
                    }
                } while (line != null);
                inputReader.close();
                return builder.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return "";
    }
}
