/*
 * Draw node that renders the wrapped content unchanged, adding no press or focus effect.
 */
package eu.elderex.launcher.ui.theme

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DrawModifierNode

class NoIndicationNode : Modifier.Node(), DrawModifierNode {
    override fun ContentDrawScope.draw() = drawContent()
}
