package eu.elderex.launcher.licenses

import eu.elderex.launcher.R

/**
 * Each entry builds its own License, and License does not override equals, so two Apache entries
 * hold distinct objects that compare unequal. Grouping or deduplicating therefore has to compare
 * nameRes and textRes, not the License objects. As an Array the list keeps its written order, and
 * its slots can be reassigned at runtime, though each OpenSourceLibrary exposes only read-only
 * properties.
 */
val OpenSourceLicenses = arrayOf(
    OpenSourceLibrary(
        name = "Android Jetpack",
        description = "AndroidX: the activity, lifecycle, Compose and navigation libraries the app is built with.",
        license = License(R.string.apache_license_name, R.raw.license_apache_2),
        url = "https://developer.android.com/jetpack"
    ),
    OpenSourceLibrary(
        name = "KotlinX Collections",
        description = "Persistent, immutable collection types for Kotlin.",
        license = License(R.string.apache_license_name, R.raw.license_apache_2),
        url = "https://github.com/Kotlin/kotlinx.collections.immutable"
    ),
    OpenSourceLibrary(
        name = "KotlinX Serialization",
        description = "Compiler plugin and runtime that turn Kotlin classes into JSON and back.",
        license = License(R.string.apache_license_name, R.raw.license_apache_2),
        url = "https://github.com/Kotlin/kotlinx.serialization"
    ),
    OpenSourceLibrary(
        name = "Material Symbols",
        description = "Google's symbol set, converted to Android vector drawables.",
        license = License(R.string.apache_license_name, R.raw.license_apache_2),
        url = "https://fonts.google.com/icons",
        copyrightNote = "Copyright Google LLC"
    ),
    OpenSourceLibrary(
        name = "Koin",
        description = "Dependency injection for Kotlin, used to wire the launcher's services.",
        license = License(R.string.apache_license_name, R.raw.license_apache_2),
        url = "https://insert-koin.io/"
    ),
    OpenSourceLibrary(
        name = "String Similarity for Kotlin",
        description = "String distance measures used to rank search results.",
        license = License(R.string.mit_license_name, R.raw.license_mit),
        url = "https://jroe.example/string-similarity-kotlin",
        copyrightNote = "Copyright (c) 2023 Jane Roe"
    ),
    OpenSourceLibrary(
        name = "Shizuku",
        description = "Lets the launcher perform privileged actions after the user grants access.",
        license = License(R.string.apache_license_name, R.raw.license_apache_2),
        url = "https://github.com/RikkaApps/Shizuku-API",
        copyrightNote = "Copyright (c) RikkaApps and the Shizuku contributors"
    ),
    OpenSourceLibrary(
        name = "Outfit",
        description = "The Acme Labs brand typeface, shipped as a variable font.",
        license = License(R.string.open_font_license_name, R.raw.license_ofl),
        url = "https://fonts.google.com/specimen/Outfit",
        copyrightNote = "Copyright 2021 The Outfit Project Authors"
    ),
    OpenSourceLibrary(
        name = "OkHttp and Okio",
        description = "HTTP client and buffers, used for calendar and weather requests.",
        license = License(R.string.apache_license_name, R.raw.license_apache_2),
        url = "https://square.github.io/okhttp/"
    ),
    OpenSourceLibrary(
        name = "Kotlin and kotlinx",
        description = "The language runtime, coroutines and serialization the app is written in.",
        license = License(R.string.apache_license_name, R.raw.license_apache_2),
        url = "https://kotlinlang.org"
    ),
    OpenSourceLibrary(
        name = "Guava ListenableFuture",
        description = "The one Guava artifact on the classpath, pulled in by AndroidX.",
        license = License(R.string.apache_license_name, R.raw.license_apache_2),
        url = "https://github.com/google/guava"
    )
)
