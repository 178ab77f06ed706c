package app.rallara

import mindmap.MindLink
import mindmap.MindLinkAppearance

/** A link between a card and its child in the tree. */
abstract class NodeBase(link: MindLink?) : MindLinkAppearance(link) {
    companion object {
        fun createDefault() = RallaRaLinkArcBrackets()
    }
}
