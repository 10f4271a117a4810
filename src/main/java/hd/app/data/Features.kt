package hd.app.data

import hd.app.theme.Platform
import java.time.LocalDate

/**
 * Release switches. Most are on only in a debuggable build that reports a version.
 */
object Features {
    /** PDF export shows from this date (local device day), null = never. */
    val PDF_LAUNCH: LocalDate? = null

    val voices = true

    val schemeView = true

    val memory = true

    /**
     * Off while PDF_LAUNCH is null. From the launch day itself it is on, since isBefore is false
     * on that day.
     */
    val pdf: Boolean get() = PDF_LAUNCH != null && !LocalDate.now().isBefore(PDF_LAUNCH)

    /**
     * Off in a non-debuggable build and wherever the platform reports no version. The flags below
     * use the same test.
     */
    val jupiter: Boolean get() = Platform.current.debuggable && Platform.current.version != null

    val saturn: Boolean get() = Platform.current.debuggable && Platform.current.version != null

    val uranus: Boolean get() = Platform.current.debuggable && Platform.current.version != null

    val chiron: Boolean get() = Platform.current.debuggable && Platform.current.version != null

    val roles: Boolean get() = Platform.current.debuggable && Platform.current.version != null

    val solar: Boolean get() = Platform.current.debuggable && Platform.current.version != null

    val schemes: Boolean get() = Platform.current.debuggable && Platform.current.version != null

    val group: Boolean get() = Platform.current.debuggable && Platform.current.version != null

    val penta: Boolean get() = Platform.current.debuggable && Platform.current.version != null

    /** On wherever the platform reports a version, debuggable or not. */
    val home: Boolean get() = Platform.current.version != null

    /**
     * Always on, whatever the build.
     */
    val lunarStory: Boolean get() = true
}
