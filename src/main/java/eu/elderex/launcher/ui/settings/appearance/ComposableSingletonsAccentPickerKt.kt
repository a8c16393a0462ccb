package eu.elderex.launcher.ui.settings.appearance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import eu.elderex.launcher.R

/**
 * Holds the button label content for the accent picker dialog as single shared lambdas.
 */
internal object ComposableSingletonsAccentPickerKt {
  // "Apply" button label of the accent picker dialog
  @JvmField public var lambda800865404: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_apply))
  }

  // "Cancel" button label of the accent picker dialog
  @JvmField public var lambda71194501: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
  }
}
