/*
 * Checks a JSON manifest for a newer build of the running app, downloads that APK into the cache,
 * verifies it and hands it to the platform package installer. `check` returns a release only when
 * its version code beats the installed one. `download` then streams the APK to a `.part` file
 * while hashing it, compares the hash with the manifest and renames the file.
 * `finalizeDownloadedApk` runs `verifyPackage` on the renamed file and deletes it if any check
 * fails. `install` needs the user's unknown-sources grant, which `openInstallPermissionSettings`
 * lets them give, and it reports its result asynchronously to `UpdateInstallReceiver`.
 */
package com.elteren.grokdesk.remote

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

internal class AndroidUpdateManager(private val context: Context) {

    /**
     * Read through `packageInfo`, and used again by `check` and `verifyPackage` to decide whether
     * a release is newer.
     */
    fun currentVersionCode(): Long =
        packageInfo(context.packageName).longVersionCode

    /**
     * Returns null when the manifest's version code is not greater than the installed one, and
     * throws on a bad URL, a network failure, a non-2xx response or an invalid manifest.
     */
    fun check(manifestUrl: String): AndroidUpdateRelease? {
        val url = requireHttps(manifestUrl.trim(), "Manifest")
        return open(url).useConnection {
            // The cap is 1,048,576 bytes, and a longer body throws instead of being truncated.
            val bytes = readLimited(it.inputStream, 1024L * 1024L)
            parseManifest(String(bytes, Charsets.UTF_8)).takeIf { release ->
                release.versionCode > currentVersionCode()
            }
        }
    }

    /**
     * `onProgress` gets null once when the length is unknown. Otherwise it gets fractions in 0..1
     * whenever the whole percent changes, then 1f after the hash matches.
     */
    fun download(
        release: AndroidUpdateRelease,
        onProgress: (Float?) -> Unit,
    ): File {
        val connection = open(requireHttps(release.apkUrl, "APK"))
        val directory = File(context.cacheDir, "updates").apply { mkdirs() }
        // Both names carry the version code, so version 42 downloads to
        // `modeload-Remote-42.apk.part` and becomes `modeload-Remote-42.apk`. Deleting both first
        // keeps a leftover file from being taken for this download.
        val partial = File(directory, "modeload-Remote-${release.versionCode}.apk.part")
        val destination = File(directory, "modeload-Remote-${release.versionCode}.apk")
        partial.delete()
        destination.delete()

        connection.useConnection { active ->
            val total = active.contentLengthLong.takeIf { it > 0L }
            // The 512 MiB limit is checked here against the declared length and again against the
            // bytes actually read, since the header may be missing or understated.
            if (total != null && total > 512L * 1024L * 1024L)
                throw IllegalArgumentException("The update is unexpectedly large.")
            val digest = MessageDigest.getInstance("SHA-256")
            var downloaded = 0L
            var lastPercent = -1
            if (total == null) onProgress(null)
            active.inputStream.use { input ->
                partial.outputStream().buffered().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        downloaded += read
                        if (downloaded > 512L * 1024L * 1024L)
                            throw IllegalArgumentException("The update is unexpectedly large.")
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        total?.let {
                            // With total 2,000,000 and 1,010,000 bytes read, progress is 0.505 and
                            // percent is 50, so there are at most about 101 callbacks. `coerceIn`
                            // clamps values above 1 when the body exceeds its declared length.
                            val progress = downloaded.toFloat() / it.toFloat()
                            val percent = (progress * 100f).toInt()
                            if (percent != lastPercent) {
                                lastPercent = percent
                                onProgress(progress.coerceIn(0f, 1f))
                            }
                        }
                    }
                }
            }
            // This gives lowercase two-digit hex per byte, matching the manifest value that
            // `parseManifest` lowercased.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (actual != release.sha256)
                throw IllegalArgumentException("The downloaded APK did not match its SHA-256.")
            onProgress(1f)
        }

        // The rename happens only after the hash matched, and any failure inside `verifyPackage`
        // deletes the renamed file.
        return finalizeDownloadedApk(partial, destination) { completedApk ->
            verifyPackage(completedApk, release)
        }
    }

    fun canInstallPackages(): Boolean = context.packageManager.canRequestPackageInstalls()

    /**
     * `FLAG_ACTIVITY_NEW_TASK` is required because the context may not be an Activity.
     */
    fun openInstallPermissionSettings() {
        context.startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /**
     * The session is sized from the file length and receives the file as `base.apk`. `fsync`
     * flushes it to storage before commit, and `commit` returns at once while the outcome arrives
     * as a broadcast.
     */
    fun install(apk: File) {
        if (!canInstallPackages())
            throw IllegalStateException("Allow modeload remote to install updates first.")
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL,
        ).apply {
            setAppPackageName(context.packageName)
            setSize(apk.length())
        }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            apk.inputStream().use { input ->
                session.openWrite("base.apk", 0, apk.length()).use { output ->
                    input.copyTo(output)
                    session.fsync(output)
                }
            }
            // Using `sessionId` as the request code gives each session its own PendingIntent. It
            // is mutable because the installer adds status extras to it.
            val pending = PendingIntent.getBroadcast(
                context,
                sessionId,
                Intent(context, UpdateInstallReceiver::class.java).setAction(
                    UpdateInstallReceiver.ACTION_INSTALL_STATUS,
                ),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(pending.intentSender)
        }
    }

    /**
     * Checks run in order: package name, exact manifest version, newer than installed, then
     * signing certificates. Each failure throws.
     */
    private fun verifyPackage(apk: File, release: AndroidUpdateRelease) {
        val info = (
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                context.packageManager.getPackageArchiveInfo(
                    apk.path,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
                )
            else
                @Suppress("DEPRECATION")
                context.packageManager.getPackageArchiveInfo(
                    apk.path,
                    PackageManager.GET_SIGNING_CERTIFICATES,
                )
            ) ?: throw IllegalStateException("Android could not read the downloaded APK.")

        if (info.packageName != context.packageName)
            throw IllegalArgumentException("The APK package name does not match modeload remote.")
        if (info.longVersionCode != release.versionCode)
            throw IllegalArgumentException("The APK version does not match the update manifest.")
        // This compares against the installed version at verification time, so a release that
        // `check` accepted earlier but is no longer newer is rejected.
        if (info.longVersionCode <= currentVersionCode())
            throw IllegalArgumentException("The APK is not newer than this app.")

        val installed = packageInfo(context.packageName)
        // The installed side uses `signingCertificateHistory`, which includes earlier rotated
        // keys, while the candidate uses its current `apkContentsSigners`. Both sides are compared
        // as SHA-256 hex of the encoded certificate.
        val installedCertificates = installed.signingInfo
            ?.signingCertificateHistory
            .orEmpty()
            .map(::certificateDigest)
            .toSet()
        val candidateCertificates = info.signingInfo
            ?.apkContentsSigners
            .orEmpty()
            .map(::certificateDigest)
            .toSet()
        // An empty set is rejected here, since the `any` check below would pass vacuously for an
        // APK with no readable signers.
        if (installedCertificates.isEmpty() || candidateCertificates.isEmpty())
            throw IllegalArgumentException("Android could not verify the APK signing certificate.")
        // Every signer of the new APK must appear in the installed app's signing history.
        if (candidateCertificates.any { it !in installedCertificates })
            throw IllegalArgumentException("The APK was not signed by the installed app's trusted signing key.")
    }

    /**
     * API 33 and later need the `PackageInfoFlags` overload, and older releases use the deprecated
     * int-flag overload.
     */
    private fun packageInfo(packageName: String): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
            )
        else
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNING_CERTIFICATES,
            )

    private fun certificateDigest(signature: Signature): String =
        MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Connect and read timeouts are 15 s and 30 s. Redirects are followed, and after `connect` the
     * connection's URL is the final one, which must still be HTTPS. A non-2xx status disconnects
     * and throws with the code.
     */
    private fun open(url: URL): HttpsURLConnection {
        val connection = url.openConnection() as? HttpsURLConnection
            ?: throw IllegalStateException("Update URLs must use HTTPS.")
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("Accept", "application/json, application/vnd.android.package-archive")
        connection.connect()
        val finalUrl = connection.url
        if (!finalUrl.protocol.equals("https", ignoreCase = true)) {
            connection.disconnect()
            throw IllegalArgumentException("Update redirects must stay on HTTPS.")
        }
        if (connection.responseCode !in 200..299) {
            connection.disconnect()
            throw IllegalArgumentException("Update server returned HTTP ${connection.responseCode}.")
        }
        return connection
    }

    /**
     * Disconnects whether the block returns or throws, so callers never close the connection
     * themselves.
     */
    private inline fun <T> HttpsURLConnection.useConnection(
        block: (HttpsURLConnection) -> T,
    ): T =
        try {
            block(this)
        } finally {
            disconnect()
        }

    /**
     * Closes the stream when done. With a maximum of 1 MiB, exactly 1,048,576 bytes pass, and one
     * more byte throws before it is written.
     */
    private fun readLimited(input: InputStream, maximum: Long): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0L
        input.use { stream ->
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                total += read
                if (total > maximum)
                    throw IllegalArgumentException("The update manifest is unexpectedly large.")
                output.write(buffer, 0, read)
            }
        }
        return output.toByteArray()
    }

    companion object {
        /**
         * Requires `schemaVersion` 1 and an `android` object. A missing `versionCode` becomes -1
         * and fails below, and missing strings become empty and fail their checks. The hash is
         * lowercased first, so uppercase hex is accepted as long as it has exactly 64 digits.
         */
        fun parseManifest(json: String): AndroidUpdateRelease {
            val root = JSONObject(json)
            if (root.optInt("schemaVersion", -1) != 1)
                throw IllegalArgumentException("Unsupported update manifest version.")
            val android = root.optJSONObject("android")
                ?: throw IllegalStateException("The manifest has no Android release.")
            val release = AndroidUpdateRelease(
                versionCode = android.optLong("versionCode", -1),
                versionName = android.optString("versionName").trim(),
                apkUrl = android.optString("apkUrl").trim(),
                sha256 = android.optString("sha256").trim().lowercase(Locale.ROOT),
                releaseNotes = android.optString("releaseNotes").trim(),
            )
            if (release.versionCode <= 0)
                throw IllegalArgumentException("The update version code is invalid.")
            if (release.versionName.isBlank())
                throw IllegalArgumentException("The update version name is missing.")
            // This rejects a non-HTTPS or hostless APK URL at parse time, and the `URL`
            // constructor throws on a malformed one.
            requireHttps(release.apkUrl, "APK")
            if (!release.sha256.matches(Regex("^[a-f0-9]{64}$")))
                throw IllegalArgumentException("The APK SHA-256 is invalid.")
            return release
        }

        fun requireHttps(value: String, label: String): URL {
            val url = URL(value)
            if (!url.protocol.equals("https", ignoreCase = true) || url.host.isBlank())
                throw IllegalArgumentException("$label URL must use HTTPS.")
            return url
        }
    }
}

// Moves the finished download into place and deletes it again if verification fails.
internal fun finalizeDownloadedApk(
    partial: File,
    destination: File,
    verify: (File) -> Unit,
): File {
    // `renameTo` reports failure by returning false rather than throwing, hence the explicit
    // check.
    if (!partial.renameTo(destination)) {
        throw IllegalArgumentException("Could not prepare the downloaded update.")
    }
    try {
        verify(destination)
    } catch (error: Throwable) {
        destination.delete()
        throw error
    }
    return destination
}
