/*
 * Turns chart views and arbitrary Compose content into PNG images and hands them to the system
 * share sheet. Every public entry point starts a coroutine on the activity's lifecycle scope and
 * at once returns a status string, so the image is shared later. Inside the coroutine, render
 * draws the content into a bitmap, save writes it to the cache folder and share opens a chooser.
 * Any failure along that path is caught and shown as a long toast.
 */
package ru.talnolor.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import hd.app.ChartMap
import hd.app.Sharing
import hd.app.SharedChart
import hd.app.chart.CompositeLayout
import hd.app.chart.DreamLayout
import hd.app.chart.PentaLayout
import hd.app.chart.ShareCard
import hd.app.data.ChartView
import hd.app.data.CompositeView
import hd.app.data.DreamView
import hd.app.data.PentaView
import hd.app.theme.AppTheme
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.launch

/**
 * Android-сторона поделки: [ShareCard] рендерится в bitmap, сохраняется в файл и
 * уходит системному шарингу. Оффскрин-рендер: компоуз прикрепляется к окну со
 * сдвигом за экран (так мерится реальная высота), и снимается.
 */
class PhoneSharing(private val activity: ComponentActivity) : Sharing {

    /**
     * Like the other chart methods, this only picks what goes inside the share card; send supplies
     * the card and the whole pipeline.
     */
    override fun chart(view: ChartView, title: String, subtitle: String, map: ChartMap): String = send(title, subtitle) {
        SharedChart(view, map)
    }

    override fun composite(view: CompositeView, title: String, subtitle: String, showSummary: Boolean): String = send(title, subtitle) {
        // обработчики нажатий на снимке ничего не делают
        CompositeLayout(
            view,
            Modifier.padding(top = 12.dp),
            showSummary,
            onModeChange = {},
            onGate = { _, _, _, _, _ -> },
        )
    }

    override fun penta(view: PentaView, names: List<String>, title: String, subtitle: String): String = send(title, subtitle) {
        PentaLayout(view, names, Modifier.padding(top = 12.dp))
    }

    override fun dream(view: DreamView, title: String, subtitle: String): String = send(title, subtitle) {
        DreamLayout(view, Modifier.padding(top = 12.dp))
    }

    /** Произвольная Compose-«карточка» → шарингу. */
    override fun image(name: String, message: String, content: @Composable () -> Unit): String {
        // The launched job outlives this call, so the returned text is only a progress note. The
        // message goes into the share intent as EXTRA_TEXT.
        activity.lifecycleScope.launch {
            runCatching {
                val bitmap = render(content)
                share(save(bitmap, name), message, "Поделиться")
            }.onFailure { activity.toast("Не получилось: ${it.message}") }
        }
        return "Готовим картинку…"
    }

    /** Оболочка share-карточки (заголовок [title] и [subtitle]) → шарингу. */
    private fun send(title: String, subtitle: String, content: @Composable () -> Unit): String {
        // Here the card title also becomes the file name, and no text is attached to the intent.
        activity.lifecycleScope.launch {
            runCatching {
                val bitmap = render { ShareCard(title, subtitle, content) }
                share(save(bitmap, title), null, "Поделиться картой")
            }.onFailure { activity.toast("Не получилось: ${it.message}") }
        }
        return "Готовим картинку…"
    }

    /**
     * Рендерит [content] за экраном в bitmap шириной [WIDTH_DP] и высотой,
     * измеренной до [MAX_HEIGHT_DP].
     */
    private suspend fun render(content: @Composable () -> Unit): Bitmap {
        val density = activity.resources.displayMetrics.density
        // For example, at density 2.0 the card is 880 px wide and its height is capped at 2800 px.
        val widthPx = (WIDTH_DP * density).toInt()
        // The holder has to be attached to a real window, or Compose would never compose or lay it
        // out.
        val root = activity.window.decorView as ViewGroup
        // translationX уводит вью за экран. Ширина — по WIDTH_DP, а не по ширине
        // окна. Высота — по-настоящему измеренная.
        val holder = ComposeView(activity).apply {
            translationX = OFFSCREEN
            setContent { AppTheme { content() } }
        }
        root.addView(holder, ViewGroup.LayoutParams(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT))
        try {
            // Waiting these frames lets composition and the first layouts finish, so the measured
            // height reflects the real content.
            repeat(FRAMES) { awaitFrame() }
            holder.measure(
                View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec((MAX_HEIGHT_DP * density).toInt(), View.MeasureSpec.AT_MOST),
            )
            // A zero-height measurement is raised to 1, because Bitmap.createBitmap rejects a zero
            // dimension.
            val height = holder.measuredHeight.coerceAtLeast(1)
            holder.layout(0, 0, widthPx, height)
            return Bitmap.createBitmap(widthPx, height, Bitmap.Config.ARGB_8888).also { holder.draw(Canvas(it)) }
        } finally {
            // The holder is removed in finally, so a failed render never leaves an invisible view
            // in the window.
            root.removeView(holder)
        }
    }

    /** [SHARE_DIR] в cacheDir опустошается перед каждым сохранением. */
    private fun save(bitmap: Bitmap, title: String): File {
        val dir = File(activity.cacheDir, SHARE_DIR).apply { mkdirs() }
        // Clearing the folder keeps one image at a time. listFiles returns null when the folder
        // cannot be read, and then nothing is deleted.
        dir.listFiles()?.forEach { it.delete() }
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"))
        // Characters that are illegal in file names become underscores, so "A/B: C" gives "A_B_
        // C". The result is cut to 40 characters before the timestamp and extension are added.
        val name = title
            .replace(Regex("""[\\/:*?"<>|]"""), "_")
            .take(40)
            .let { "${it}_$stamp.png" }
        return File(dir, name).also { file ->
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun share(file: File, message: String?, chooser: String) {
        // The authority is the package name plus ".files". getUriForFile throws if no FileProvider
        // with that authority covers the cache folder, and the toast then reports it.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
        Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            if (message != null) putExtra(Intent.EXTRA_TEXT, message)
            // Without this flag, the app chosen in the share sheet could not read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }.let { activity.startActivity(Intent.createChooser(it, chooser)) }
    }

    private fun ComponentActivity.toast(text: String) =
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    private companion object {
        /** Сколько кадров ждать перед замером. */
        const val FRAMES = 3
        /** Ширина share-карточки. */
        const val WIDTH_DP = 440f
        /** Потолок высоты (AT_MOST). */
        const val MAX_HEIGHT_DP = 1400f
        /** Сдвиг по X за экран. */
        const val OFFSCREEN = 10_000f
        // Subfolder of cacheDir that holds the shared PNG.
        const val SHARE_DIR = "share"
    }
}
