package ru.quaberen.dsuploader

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.security.MessageDigest

object FileSource {
  fun open(ctx: Context, uri: String): InputStream = when {
    uri.startsWith("content://") -> ctx.contentResolver.openInputStream(Uri.parse(uri))
      ?: throw FileNotFoundException(uri)
    uri.startsWith("file://") -> {
      val path = Uri.parse(uri).path ?: throw FileNotFoundException(uri)
      FileInputStream(File(path))
    }
    uri.startsWith("/") -> FileInputStream(File(uri))
    else -> throw FileNotFoundException(uri)
  }

  /**
   * Any exception, including a permission error, counts as absent. The probe stream is closed at
   * once.
   */
  fun exists(ctx: Context, uri: String): Boolean = try {
    open(ctx, uri).use { }
    true
  } catch (e: Exception) {
    false
  }

  fun sha256(ctx: Context, uri: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // A 1 MiB buffer; read may return fewer bytes than that, so only the first n bytes are hashed.
    val buf = ByteArray(1 shl 20)
    open(ctx, uri).use { input ->
      while (true) {
        val n = input.read(buf)
        if (n < 0) break
        digest.update(buf, 0, n)
      }
    }
    // Lowercase hex, two characters per byte, giving 64 characters for SHA-256.
    return digest.digest().joinToString("") { "%02x".format(it) }
  }
}
