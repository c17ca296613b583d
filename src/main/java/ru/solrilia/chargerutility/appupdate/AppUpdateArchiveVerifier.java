/*
 * Checks, without installing it, that a downloaded APK is a strict upgrade of the running app
 * signed by exactly the same certificates. verify asks PackageManager for the installed app's info
 * and the archive's info. requireMatch then compares package name, version code, minimum SDK and
 * signer sets, and any mismatch or lookup failure becomes an IOException.
 */
package ru.solrilia.chargerutility.appupdate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Validates APK metadata and signer without installing or handing the package to another installer. */
public final class AppUpdateArchiveVerifier implements AppUpdateClient.ArchiveVerifier {
    private final Context context;

    public AppUpdateArchiveVerifier(Context context) { this.context = context.getApplicationContext(); }

    @Override
    public void verify(File file, AppUpdateRelease release) throws IOException {
        PackageManager packages = context.getPackageManager();
        // API 28 and later expose signers through GET_SIGNING_CERTIFICATES, while older levels
        // only fill the legacy signatures array.
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        try {
            PackageInfo installed = packages.getPackageInfo(context.getPackageName(), flags);
            PackageInfo archive = packages.getPackageArchiveInfo(file.getAbsolutePath(), flags);
            requireMatch(installed, archive, release, Build.VERSION.SDK_INT);
        } catch (PackageManager.NameNotFoundException | RuntimeException error) {
            throw new IOException("Cannot verify APK package", error);
        }
    }

    /**
     * Passes only when the installed package name equals release.applicationId and the archive's
     * name, the archive's version code equals the release's and exceeds the installed one, and its
     * minSdkVersion fits deviceSdk. Example: with 41 installed and 42 released, an archive coded
     * 42 passes, while 41 or 43 fails.
     */
    static void requireMatch(PackageInfo installed, PackageInfo archive, AppUpdateRelease release,
                             int deviceSdk) throws IOException {
        if (archive == null || !release.applicationId.equals(installed.packageName)
                || !installed.packageName.equals(archive.packageName)
                || code(archive, deviceSdk) != release.versionCode
                || code(archive, deviceSdk) <= code(installed, deviceSdk) || archive.applicationInfo == null
                || archive.applicationInfo.minSdkVersion > deviceSdk) {
            throw new IOException("APK package or version is not an update of this application");
        }
        Set<Signature> expected = signers(installed, deviceSdk);
        Set<Signature> actual = signers(archive, deviceSdk);
        // Set comparison ignores signer order but demands identical signers on both sides. An
        // empty installed set is refused, so two missing lists cannot count as a match.
        if (expected.isEmpty() || !expected.equals(actual))
            throw new IOException("APK signing certificate differs");
    }

    private static long code(PackageInfo info, int deviceSdk) {
        return Build.VERSION.SDK_INT >= 28 && deviceSdk >= 28
                ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * The newer signingInfo API is used only when both the runtime level and deviceSdk are at
     * least 28 and signingInfo is present. A null array yields an empty set.
     */
    private static Set<Signature> signers(PackageInfo info, int deviceSdk) {
        Signature[] signatures = Build.VERSION.SDK_INT >= 28 && deviceSdk >= 28 && info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners() : info.signatures;
        return signatures == null ? new HashSet<>() : new HashSet<>(Arrays.asList(signatures));
    }
}
