/*
 * Resolves local media references to java.io.File objects.
 *
 * Defines the DsMedia Expo module, whose async functions resolve a path through fileOf and return
 * a file URI string or a coded error. The PDF functions open the file read-only and close the
 * descriptor and renderer through use blocks, and pdfRender writes each page as a JPEG under the
 * app cache.
 */
package ru.quaberen.dsmedia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream

/** Разрешает содержимое либо путь "file://…", либо абсолютный путь к ФС (doc://, https:// → null). */
private fun fileOf(uri: String): File? =
	when {
		uri.startsWith("file://") -> File(Uri.parse(uri).path ?: return null)
		uri.startsWith("/") -> File(uri)
		else -> null
	}

class DsMediaModule : Module() {

    /**
     * Looked up on each access, so it throws IllegalStateException whenever the React context is
     * absent.
     */
    private val ctx: Context
        get() = appContext.reactContext?.applicationContext
            ?: throw IllegalStateException("Нет контекста приложения")

    override fun definition() = ModuleDefinition {
        Name("DsMedia")

        AsyncFunction("prepareVideo") { uri: String -> prepareReportVideo(ctx, uri) }

        AsyncFunction("prepareDir") { dir: String ->
            val f = fileOf(dir) ?: throw DirException()
            // An existing path is accepted as is, while a missing one that mkdirs cannot create
            // becomes DirException.
            if (!f.exists() && !f.mkdirs()) throw DirException()
            Uri.fromFile(f).toString()
        }

        // Всегда сообщает, что файл исключён из бэкапа.
        AsyncFunction("isExcludedFromBackup") { _: String -> true }

        AsyncFunction("pdfInfo") { uri: String ->
            val f = fileOf(uri) ?: throw PdfOpenException()
            try {
                val pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
                pfd.use { PdfRenderer(it).use { r -> mapOf("pages" to r.pageCount) } }
            } catch (e: Exception) {
                throw PdfOpenException()
            }
        }

        AsyncFunction("pdfRender") { uri: String, page: Int, targetWidth: Double ->
            val f = fileOf(uri) ?: throw PdfOpenException()
            try {
                val pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
                pfd.use {
                    PdfRenderer(it).use { r ->
                        if (page < 0 || page >= r.pageCount) throw PdfOpenException()
                        r.openPage(page).use { pg ->
                            val w = targetWidth.coerceIn(64.0, 2400.0)
                            val scale = w / pg.width.coerceAtLeast(1)
                            val pw = (pg.width * scale).toInt().coerceAtLeast(1)
                            val ph = (pg.height * scale).toInt().coerceAtLeast(1)

                            val bmp = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888)
                            // The white fill comes first because JPEG cannot keep transparent
                            // areas.
                            bmp.eraseColor(Color.WHITE)
                            pg.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

                            // Файл в кэше; имя — хэш пути + страница + ширина.
                            val cacheDir = File(ctx.cacheDir, "ds-pdf").apply { mkdirs() }
                            val key = Integer.toHexString(f.absolutePath.hashCode())
                            // The same file, page and clamped width give the same name, so a
                            // repeat render overwrites the earlier image.
                            val out = File(cacheDir, "$key-$page-${w.toInt()}.jpg")
                            FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                            bmp.recycle()

                            mapOf("uri" to Uri.fromFile(out).toString(), "width" to pw, "height" to ph)
                        }
                    }
                }
            } catch (e: CodedException) {
                throw e
            } catch (e: Exception) {
                throw PdfOpenException()
            }
        }
    }
}
