package eu.elderex.launcher.ui.launcher.apps

/** User customizations for one app. [label]/[icon] null = use defaults. */
data class AppOverride(
    val label: String? = null,
    val icon: PackIcon? = null,
    val visibility: AppVisibility = AppVisibility.Visible
) {
    /**
     * True only when every field equals its default, like AppOverride().
     */
    val isEmpty get() = label == null && icon == null && visibility == AppVisibility.Visible
}
