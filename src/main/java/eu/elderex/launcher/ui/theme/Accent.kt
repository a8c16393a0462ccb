package eu.elderex.launcher.ui.theme

/** The preset accents the accent picker offers; swatchRgb is the packed ARGB stored as the accent. */
enum class Accent(val displayName: String, val swatchRgb: Int) {
    Ocean("Ocean", 0xFF234F8C.toInt()),
    Frost("Frost", 0xFF4E7DB3.toInt()),
    Forest("Forest", 0xFF2E8B63.toInt()),
    Amber("Amber", 0xFFC98A2C.toInt()),
    Brick("Brick", 0xFFC84B46.toInt()),
    Plum("Plum", 0xFF7A4E9C.toInt()),
    Slate("Slate", 0xFF647792.toInt()),
}
