package mindmap

import android.graphics.Canvas
import android.graphics.Matrix
import app.diagnostics.UniqueArrayList
import app.rallara.RallaRaLinkArcBrackets
import app.rallara.NodeBase

/**
 * Represents the visual appearance of a MindLink.
 */
@Suppress("MemberVisibilityCanBePrivate")

abstract class MindLinkAppearance(link: MindLink?) {

    /**
     * The setter assigns first, then calls onLinkChanged with only the new link, which may be
     * null.
     */
    var link: MindLink? = link
        set(newValue) {
            field = newValue
            onLinkChanged(newValue)
        }

    /**
     * resetAll clears this flag.
     */
    var dirty: Boolean = false

    abstract fun onLinkChanged(newLink: MindLink?)

    abstract fun copy(): MindLinkAppearance

    /** Connection line start X coordinate. */
    var startX: Float = Float.NaN

    /** Connection line start Y coordinate. */
    var startY: Float = Float.NaN

    /** Connection line end X coordinate. */
    var endX: Float = Float.NaN

    /** Connection line end Y coordinate. */
    var endY: Float = Float.NaN

    /**
     * Draws the content of this link on the given Canvas object.
     *
     * @param canvas          The canvas on which to draw this link
     * @param linesToClip     Other link appearances
     * @param globalTransform The transforming matrix
     */
    abstract fun drawLink(canvas: Canvas, linesToClip: UniqueArrayList<MindLinkAppearance>, globalTransform: Matrix): Boolean
    abstract fun drawLinkHighlight(canvas: Canvas, linesToClip: UniqueArrayList<MindLinkAppearance>, globalTransform: Matrix): Boolean

    companion object {

        /**
         * Creates a default link appearance instance.
         *
         * @return Default MindLinkAppearance instance
         */
        fun createAppearance(): RallaRaLinkArcBrackets {
            return NodeBase.createDefault()
        }

        /**
         * Converts a list of MindLink objects to a list of their appearances.
         * Only includes links that have non-null appearances.
         *
         * @param links List of mind links to convert
         * @return List of link appearances
         */
        fun toAppearances(links: UniqueArrayList<MindLink>): UniqueArrayList<MindLinkAppearance> {
            // Links without an appearance are skipped, so the result can be shorter than links.
            val result = UniqueArrayList<MindLinkAppearance>(links.size)
            for (link in links) {
                link.appearance?.let { result.add(it) }
            }
            return result
        }

        /**
         * Only dirty flags are cleared; nothing else about the appearances changes.
         */
        fun resetAll(linkAppearances: UniqueArrayList<MindLinkAppearance>) {
            for (appearance in linkAppearances) {
                appearance.dirty = false
            }
        }
    }
}
