package eu.elderex.launcher.licenses

import android.content.Context
import androidx.annotation.RawRes
import androidx.annotation.StringRes
import eu.elderex.launcher.R

class AppLicense(
    val title: String,
    val copyright: String,
    @param:StringRes val licenseName: Int,
    @RawRes val licenseText: Int,
    val homepage: String
) {
    companion object {
        /**
         * Builds the entry for this app. The title comes from app_name, while the license name and
         * text stay resource ids that the caller resolves.
         */
        fun of(context: Context) = AppLicense(
            title = context.getString(R.string.app_name),
            copyright = "Copyright (C) 2026 Acme Labs",
            licenseName = R.string.gpl3_name,
            licenseText = R.raw.license_gpl_3,
            homepage = "https://acmelabs.example/apps"
        )
    }
}
