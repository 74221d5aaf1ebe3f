/*
 * Checks a downloaded APK against an AppUpdateManifest in a fixed order: file size, SHA-256,
 * package name, version code, then signing certificates, throwing on the first mismatch. The size
 * test comes before hashing, and the hash ties the file to the manifest before PackageManager
 * parses the archive. Signing data is read through the API that matches the running Android
 * release.
 */
package com.garvebex.world;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class AppUpdateVerifier {
    private AppUpdateVerifier() {}

    static void verifyPackage(Context context, File apk, AppUpdateManifest manifest) throws Exception {
        if (!apk.isFile() || apk.length() != manifest.size) {
            throw new IOException("APK size does not match");
        }
        String checksum = sha256(apk);
        if (!manifest.sha256.equals(checksum)) {
            throw new IOException("APK checksum does not match");
        }
        PackageManager packages = context.getPackageManager();
        // Android P (API 28) and later use signing-certificate info, while older releases use the
        // legacy signatures field; signers reads whichever field this flag filled.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        PackageInfo archive = packages.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (archive == null || !context.getPackageName().equals(archive.packageName)) {
            throw new SecurityException("APK package name does not match");
        }
        long archiveVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? archive.getLongVersionCode()
            : archive.versionCode;
        if (archiveVersion != manifest.versionCode) {
            throw new SecurityException("APK version does not match");
        }
        PackageInfo installed = packages.getPackageInfo(context.getPackageName(), flags);
        // Comparing as sets ignores signer order and duplicates. An empty installed set is refused
        // so that two empty sets cannot match.
        Set<Signature> expected = new HashSet<>(Arrays.asList(signers(installed)));
        Set<Signature> actual = new HashSet<>(Arrays.asList(signers(archive)));
        if (expected.isEmpty() || !expected.equals(actual)) {
            throw new SecurityException("APK signature does not match");
        }
    }

    static String sha256(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The file is hashed in 64 KiB chunks, so a large APK is never held in memory all at
            // once.
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder value = new StringBuilder(64);
            for (byte item : digest.digest()) {
                // Masking with 0xff treats the byte as unsigned, so byte -1 becomes 255 and prints
                // as ff; the 32 digest bytes give the 64 hex characters the manifest expects.
                value.append(String.format("%02x", item & 0xff));
            }
            return value.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }

    /**
     * Returns an empty array instead of null when no signing data is present; an empty archive set
     * never equals a non-empty installed set.
     */
    private static Signature[] signers(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo == null) return new Signature[0];
            return info.signingInfo.getApkContentsSigners();
        }
        return info.signatures == null ? new Signature[0] : info.signatures;
    }
}
