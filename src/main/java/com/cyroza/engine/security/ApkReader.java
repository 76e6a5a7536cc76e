/*
 * Opens an APK as a ZipFile and reads two things from META-INF: the MD5 of MANIFEST.MF, and the
 * encoded first certificate of the first signature block that holds one. The zip stays open until
 * close is called, so callers should use try-with-resources.
 */
package com.cyroza.engine.security;

import com.cyroza.engine.crypto.Md5Helper;
import com.cyroza.engine.util.IoUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// 读取 APK 的 META-INF: MANIFEST.MF 的 MD5 与签名证书
public final class ApkReader implements Closeable {
    private final ZipFile zip;

    public ApkReader(String path) throws IOException {
        this.zip = new ZipFile(path);
    }

    /**
     * Reads a whole entry into memory and closes its stream whether or not the read succeeds.
     */
    private byte[] read(ZipEntry entry) throws IOException {
        InputStream in = zip.getInputStream(entry);
        try {
            return IoUtils.readBytes(in);
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    public String getMfMd5() throws IOException {
        ZipEntry entry = zip.getEntry("META-INF/MANIFEST.MF");
        // An APK without a manifest gives null rather than an error.
        return entry == null ? null : Md5Helper.md5Bytes(read(entry));
    }

    // 第一张签名证书 (DER)
    public byte[] getCertificateData() throws IOException {
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
            String name = e.nextElement().getName();
            // Signature block files are matched by suffix, for example META-INF/CERT.RSA, and are
            // visited in the zip's entry order.
            if (name.startsWith("META-INF/") && (name.endsWith(".RSA") || name.endsWith(".DSA") || name.endsWith(".EC"))) {
                InputStream in = zip.getInputStream(zip.getEntry(name));
                try {
                    Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
                    // A block that parses but holds no certificate moves the loop on to the next
                    // match; a block that fails to parse aborts with IOException.
                    if (!certs.isEmpty()) {
                        return certs.iterator().next().getEncoded();
                    }
                } catch (CertificateException ex) {
                    throw new IOException(ex);
                } finally {
                    IoUtils.closeQuietly(in);
                }
            }
        }
        // Reached when no META-INF block with one of those suffixes yields a certificate.
        throw new IOException("no certificate");
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }
}
