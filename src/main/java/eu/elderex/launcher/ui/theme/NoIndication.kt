package eu.elderex.launcher.ui.theme

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.node.DelegatableNode

/**
 * Indication that draws only the content, without any press or focus effect.
 */
object NoIndication : IndicationNodeFactory {
    /**
     * Each interaction source gets a fresh node that ignores it.
     */
    override fun create(interactionSource: InteractionSource): DelegatableNode = NoIndicationNode()
    /**
     * Equality by identity with a fixed hash keeps modifiers using this object equal across
     * recompositions.
     */
    override fun equals(other: Any?): Boolean = other === this
    override fun hashCode(): Int = -1
}
