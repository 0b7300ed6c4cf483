/*
 * Gives the update flow its Android side: it reads the installed version, keeps downloaded APKs in
 * a cache subfolder, streams bytes to and from files, and opens the system installer. apkFile
 * clears that folder and returns the path a download writes through openSink. downloadedApk later
 * looks up the same file name. install shares the file through a FileProvider authority built from
 * the package name.
 */
package app.moneta.feature.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import kotlin.io.deleteRecursively

/** Installs and probes releases on an Android device. */
internal class AndroidUpdatePlatform(private val context: Context) : UpdatePlatform {

    override val supported: Boolean get() = true

    /**
     * Looked up once on first use; if the lookup fails, it stays null for the life of this object.
     */
    private val installed: PackageInfo? by lazy { packageInfo() }

    /**
     * API 28 and later read longVersionCode and truncate it to Int; older releases use the
     * deprecated int field.
     */
    override fun currentVersionCode(): Int? =
        installed?.let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode.toInt() else @Suppress("DEPRECATION") it.versionCode }

    override fun currentVersionName(): String? = installed?.versionName

    /**
     * Deletes earlier downloads of any version, so the folder holds at most the new file; e.g.
     * versionCode 42 yields cacheDir/updates/moneta-42.apk.
     */
    override fun apkFile(versionCode: Int): String = File(context.cacheDir, "updates").apply {
        deleteRecursively()
        mkdirs()
    }.let { File(it, "moneta-$versionCode.apk").path }

    override fun downloadedApk(versionCode: Int): String? {
        val file = File(File(context.cacheDir, "updates"), "moneta-$versionCode.apk")
        // A missing or zero-length file counts as not downloaded and returns null.
        return file.takeIf { it.isFile && it.length() > 0 }?.path
    }

    override fun canInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    override fun openInstallPermissionSettings() {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    override fun install(path: String) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", File(path))
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }

    override fun openSink(path: String): UpdateSink {
        val file = File(path)
        file.parentFile?.mkdirs()
        val stream = FileOutputStream(file)
        return object : UpdateSink {
            override fun write(bytes: ByteArray, offset: Int, length: Int) =
                stream.write(bytes, offset, length)
            override fun close() = stream.close()
        }
    }

    override fun openSource(path: String): UpdateSource {
        val stream = FileInputStream(File(path))
        return object : UpdateSource {
            override fun read(buffer: ByteArray): Int = stream.read(buffer)
            override fun close() = stream.close()
        }
    }

    override fun delete(path: String) {
        File(path).delete()
    }

    /**
     * Any throwable, including a missing package, yields null instead of propagating.
     */
    private fun packageInfo(): PackageInfo? = try {
        context.packageManager.getPackageInfo(context.packageName, 0)
    } catch (_: Throwable) {
        null
    }
}
