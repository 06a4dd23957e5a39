/*
 * Writes and reads small dot-prefixed text files in the root of external storage. createHideFile
 * adds the dot to the name and writes the content only when the file does not yet exist.
 * getUniequeIdentifierFromFile reads ".SN_UNIQUE", the name that createHideFile("SN_UNIQUE", ...)
 * produces.
 */
package vpn.fast.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public abstract class FileUtils {

    public static File createHideFile(String name, String content) {
        File file = new File(Environment.getExternalStorageDirectory().getPath(), "." + name);
        // An existing file is returned as it is, so its old content is kept and the content
        // argument is ignored.
        if (file.exists()) {
            return file;
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            // Null stands for any I/O failure, so callers cannot tell which step failed.
            return null;
        }
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(file));
            out.write(content);
            out.close();
            return file;
        } catch (IOException e) {
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    return null;
                }
            }
        }
    }

    public static String getUniequeIdentifierFromFile() {
        File file = new File(Environment.getExternalStorageDirectory().getPath(), ".SN_UNIQUE");
        if (!file.exists()) {
            // A missing file gives null, which getUniqueIdentifier treats the same as an empty
            // value.
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();

            String temp;
            // Lines are joined with no separator, so a one-line identifier reads back exactly, but
            // any line breaks inside the content are lost.
            while ((temp = reader.readLine()) != null) {
                sb.append(temp);
            }
            return sb.toString();
        } catch (IOException e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                    return null;
                }
            }
        }
    }
}
