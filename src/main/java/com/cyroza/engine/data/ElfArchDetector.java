/*
 * Reads the first 24 bytes of a file and reports its ELF class from the e_ident byte at offset 4:
 * 1 for 32-bit, 2 for 64-bit and -1 otherwise. AbiDetector uses it as its last bitness fallback.
 */
package com.cyroza.engine.data;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class ElfArchDetector {
    private static final byte ELFCLASS32 = 1;
    private static final byte ELFCLASS64 = 2;

    public static int getElfClass(String elfPath) {
        int res = -1;
        byte[] contents = readElfHeader(elfPath);
        if(contents != null) {
            // The header array starts zeroed, so a file shorter than five bytes leaves offset 4 at
            // 0 and the result is -1.
            if(contents[4] == ELFCLASS32) {
                res = 1;
            } else {
                if(contents[4] == ELFCLASS64) {
                    res = 2;
                }
            }
        }

        return res;
    }

    private static byte[] readElfHeader(String elfpath) {
        InputStream fis = null;
        // 24 bytes covers the 16-byte e_ident plus e_type, e_machine and e_version. The method
        // returns null when the file is missing, unreadable or empty (read returns -1).
        byte header[] = new byte[24];
        try {
            fis = new FileInputStream(elfpath);
            int read = fis.read(header);
            if(read < 0) {
                header = null;
            }
        } catch(FileNotFoundException e) {
            header = null;
        } catch(IOException e) {
            header = null;
        } finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch(IOException e) {
                }
            }
        }

        return header;
    }


}
