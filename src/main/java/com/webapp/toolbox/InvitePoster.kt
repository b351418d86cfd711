/*
 * Draws a fixed 720×1080 invite poster and saves it as a PNG in the shared Pictures/Toolbox
 * folder. buildBitmap paints a diagonal gradient, title text, a white rounded card holding a QR
 * code of the invite URL made by qrBitmap, the invite code and two footer lines. The caller then
 * passes that bitmap to save, which runs on the IO dispatcher, picks MediaStore or a direct file
 * by SDK level, and recycles the bitmap before returning, so it must not be reused afterwards.
 */
package com.webapp.toolbox

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

/**
 * 邀请分享图：画海报 → 保存到公共相册 Pictures/Toolbox。
 *
 * 关键设计：
 * - **独立 pending 文件**：MediaStore 用 `is_pending=1` 写完再清，异常路径下用户直接看不到半成品。
 */
object InvitePoster {

    /** 把海报保存到公共相册；返回相册 URI 或文件路径（失败为 null），结束后回收 bitmap。 */
    suspend fun save(
        context: Context,
        bitmap: Bitmap,
    ): String? = withContext(Dispatchers.IO) {
        // The name carries the current time in milliseconds, so successive saves normally get
        // distinct names.
        val fileName = "invite_${System.currentTimeMillis()}.png"
        var resultUri: String? = null
        try {
            // Android Q and later write through MediaStore; older versions write a real file only
            // when StorageAccess.hasWriteAccess returns true, otherwise null is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Toolbox")
                    // The row starts pending, so galleries do not list the image while its bytes
                    // are still being written.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                // If insert returns null, resultUri stays null and null is returned.
                val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                if (uri != null) {
                    context.contentResolver.openOutputStream(uri)?.use { out ->
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                    }
                    // Clearing drops the other columns so the update changes only the pending
                    // flag, making the finished image visible.
                    values.clear()
                    values.put(MediaStore.Images.Media.IS_PENDING, 0)
                    context.contentResolver.update(uri, values, null, null)
                    resultUri = uri.toString()
                }
            } else if (StorageAccess.hasWriteAccess(context)) {
                val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                val dir = File(pictures, "Toolbox")
                // If the folder is missing and mkdirs fails, nothing is written and null is
                // returned.
                if (dir.exists() || dir.mkdirs()) {
                    val f = File(dir, fileName)
                    FileOutputStream(f).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    // Asks the media scanner to index the file so it shows in the gallery; the
                    // scan is not awaited.
                    MediaScannerConnection.scanFile(context, arrayOf(f.absolutePath), arrayOf("image/png"), null)
                    resultUri = f.absolutePath
                }
            }
        } catch (_: Throwable) {
            // Any error, such as a failed write, becomes a null result instead of propagating.
            resultUri = null
        }
        // Recycles on success and failure alike; the check avoids a second recycle if the caller
        // already did it.
        if (!bitmap.isRecycled) bitmap.recycle()
        resultUri
    }

    // 紫色渐变海报配色
    private const val PURPLE = 0xFF5B4BC4.toInt()
    private const val DEEP = 0xFF2B2457.toInt()
    private const val WHITE = 0xFFFFFFFF.toInt()

    /** 同步绘制邀请海报。 */
    fun buildBitmap(appTitle: String, inviteCode: String, inviteUrl: String): Bitmap {
        val w = 720
        val h = 1080
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        // The gradient runs from the top-left to the bottom-right corner; CLAMP keeps the end
        // colours beyond it.
        paint.shader = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(), PURPLE, DEEP, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = WHITE
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
            textSize = 62f
        }
        val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFD9D4FF.toInt()
            textAlign = Paint.Align.CENTER
            textSize = 34f
        }
        val codePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = DEEP
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
            letterSpacing = 0.12f
            textSize = 44f
        }

        // With CENTER alignment, x = w / 2 = 360 centres each line, and y is the text baseline.
        canvas.drawText(appTitle, w / 2f, 150f, titlePaint)
        canvas.drawText("邀请好友 · 一起赚积分", w / 2f, 205f, subPaint)

        // The card spans x 90..630 and y 250..760, leaving 90 px side margins.
        val qrRect = RectF(90f, 250f, (w - 90).toFloat(), 760f)
        val qrPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = WHITE }
        canvas.drawRoundRect(qrRect, 32f, 32f, qrPaint)
        val qr = qrBitmap(inviteUrl, 360)
        // Centres the 360 px QR: 90 + (540 − 360) / 2 = 180; it fills y 300..660, above the label
        // and code at baselines 700 and 748.
        canvas.drawBitmap(qr, qrRect.left + (qrRect.width() - 360) / 2f, qrRect.top + 50f, null)

        val codeLabel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF6B6B80.toInt()
            textAlign = Paint.Align.CENTER
            textSize = 26f
        }
        canvas.drawText("邀请码", w / 2f, 700f, codeLabel)
        // Copies codePaint so the monospace typeface applies only to this draw.
        canvas.drawText(inviteCode, w / 2f, 748f, Paint(codePaint).apply { typeface = Typeface.MONOSPACE })

        val hint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = WHITE
            textAlign = Paint.Align.CENTER
            textSize = 28f
        }
        canvas.drawText("微信扫一扫 注册领取新人积分", w / 2f, 870f, hint)

        val foot = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFB9B2E8.toInt()
            textAlign = Paint.Align.CENTER
            textSize = 26f
        }
        canvas.drawText("好友充值，你还能拿返利", w / 2f, 920f, foot)

        return bmp
    }

    /**
     * Maps set modules to DEEP and the rest to WHITE; MARGIN 1 keeps a one-module quiet zone.
     */
    private fun qrBitmap(content: String, size: Int): Bitmap {
        val hints = mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8")
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            // Pixels are row-major: with size 360, pixel x = 5, y = 2 lands at 2 × 360 + 5 = 725.
            val offset = y * size
            for (x in 0 until size) {
                pixels[offset + x] = if (matrix[x, y]) DEEP else WHITE
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
}
