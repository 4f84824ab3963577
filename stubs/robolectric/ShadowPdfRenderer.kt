/*
 * Stand-in for the device's PDF renderer, which android-all lacks under Robolectric (its
 * PdfRenderer throws an Error there): Robolectric shadows of PdfRenderer and PdfRenderer.Page that
 * hand the work on to Apache PDFBox. Wired for every run in robolectric.properties.
 */
package stubs.pdf

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

import java.io.FileInputStream

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
  @RealObject
  private lateinit var real: PdfRenderer
  lateinit var document: PDDocument

  @Implementation
  protected fun __constructor__(input: ParcelFileDescriptor) {
    // The descriptor stays the caller's to close: the bytes are read through a duplicate stream.
    document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
  }

  @Implementation
  protected fun getPageCount(): Int = document.numberOfPages

  @Implementation
  protected fun openPage(index: Int): PdfRenderer.Page {
    require(index in 0 until document.numberOfPages) { "Invalid page index" }
    return ReflectionHelpers.callConstructor(
      PdfRenderer.Page::class.java,
      ClassParameter.from(PdfRenderer::class.java, real),
      ClassParameter.from(Int::class.javaPrimitiveType, index),
    )
  }

  @Implementation
  protected fun close() {
    document.close()
  }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
  private lateinit var renderer: ShadowPdfRenderer
  private var index = 0

  @Implementation
  protected fun __constructor__(owner: PdfRenderer, index: Int) {
    renderer = Shadow.extract(owner)
    this.index = index
  }

  private val box get() = renderer.document.getPage(index).cropBox

  /** The page's size in points, as the device's renderer gives it. */
  @Implementation
  protected fun getWidth(): Int = box.width.toInt()

  @Implementation
  protected fun getHeight(): Int = box.height.toInt()

  /** Renders the whole page scaled to the bitmap's width. */
  @Implementation
  protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
    val image = PDFRenderer(renderer.document).renderImage(index, destination.width / box.width)
    val w = minOf(image.width, destination.width)
    val h = minOf(image.height, destination.height)
    val pixels = image.getRGB(0, 0, w, h, null, 0, w)
    destination.setPixels(pixels, 0, w, 0, 0, w, h)
  }

  @Implementation
  protected fun close() {}
}
