package eu.elderex.launcher.ui.icon

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.util.Log
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import org.xmlpull.v1.XmlPullParserException

/**
 * Discovers installed icon packs (from the classic ADW/GO/Slide "pack"
 * launcher themes) and resolves the icons a pack provides for a given
 * app — both display ([PackIcon]) and resolution by name ([loadDrawable]).
 *
 * Parsed pack indexes are cached per pack package. A pack that is uninstalled
 * simply stops resolving — [searchIcons]/[iconsFor] iterate installed packs, and
 * [loadDrawable] returns null when the pack or drawable is missing.
 */
object IconPacks {

    data class PackIcon(val packPackage: String, val drawableName: String, val drawable: Drawable)

    /** Action intents used by icon packs, resolved against installed packages. */
    private val PACK_ACTIONS = listOf(
        "org.adw.launcher.THEMES",
        "com.gau.go.launcherex.theme",
        "com.roguecode.slidelauncherextension.THEME",
    )

    private data class PackIndex(
        val byComponent: Map<String, List<String>>,
        val allDrawables: Set<String>,
    )

    private val packIndexes = ConcurrentHashMap<String, PackIndex>()

    /** Installed packages that declare themselves as an icon pack. */
    fun installedPacks(context: Context): List<String> {
        val pm = context.packageManager
        /**
         * A pack declaring several actions appears once, in first-found order.
         */
        val packs = linkedSetOf<String>()
        for (action in PACK_ACTIONS) {
            // Each action is queried separately, so a failing query does not drop the packs found
            // by the others.
            runCatching {
                pm.queryIntentActivities(Intent(action), PackageManager.GET_META_DATA)
                    .forEach { packs += it.activityInfo.packageName }
            }
        }
        return packs.toList()
    }

    /** Icons from every installed pack for a component, including their variants. */
    fun iconsFor(context: Context, component: ComponentName): List<PackIcon> {
        val out = ArrayList<PackIcon>()
        for (pack in installedPacks(context)) {
            collectComponentIcons(indexFor(context, pack), component).forEach { name ->
                loadDrawable(context, pack, name)?.let { out += PackIcon(pack, name, it) }
            }
        }
        return out
    }

    /** Drawable names matching [query] across all packs, for manual selection. */
    fun searchIcons(
        context: Context,
        query: String,
        maxResults: Int = 300,
    ): List<PackIcon> {
        // A blank query returns nothing rather than every drawable of every pack.
        if (query.isBlank()) return emptyList()
        val needle = query.trim().lowercase()
        val out = ArrayList<PackIcon>()
        for (pack in installedPacks(context)) {
            indexFor(context, pack).allDrawables
                .filter { it.lowercase().contains(needle) }
                .sorted()
                .forEach { name ->
                    if (out.size >= maxResults) return out
                    loadDrawable(context, pack, name)?.let { out += PackIcon(pack, name, it) }
                }
        }
        return out
    }

    fun loadDrawable(context: Context, packPackage: String, drawableName: String): Drawable? = try {
        val res = context.packageManager.getResourcesForApplication(packPackage)
        val id = res.getIdentifier(drawableName, "drawable", packPackage)
        // getIdentifier returns 0 when the name is absent. The Throwable catch also covers a pack
        // that is no longer installed.
        if (id != 0) res.getDrawable(id, null) else null
    } catch (e: Throwable) {
        null
    }

    /**
     * Entries are never removed here, so a pack updated while the process lives keeps its old
     * index. An empty index from a failed parse is cached too.
     */
    private fun indexFor(context: Context, pack: String): PackIndex =
        packIndexes.getOrPut(pack) { parsePack(context, pack) }

    private fun directMatches(index: PackIndex, component: ComponentName): List<String> {
        // Keys are lowercased because readAppFilterEntries stores them lowercased, so
        // "ComponentInfo{com.a/com.a.Main}" and "componentinfo{com.a/com.a.main}" hit the same
        // entry.
        val compKey = ("componentinfo{" + component.packageName + "/" + component.className + "}")
            .lowercase()
        // Packs may list the component with a short class name (".Activity") instead of the full one.
        val shortCompKey = ("componentinfo{" + component.packageName + "/" + component.shortClassName + "}")
            .lowercase()
        val pkgKey = "package:${component.packageName.lowercase()}"
        // The linked set drops a drawable listed under more than one key and keeps the first-seen
        // order.
        val direct = linkedSetOf<String>()
        index.byComponent[compKey]?.let { direct += it }
        index.byComponent[shortCompKey]?.let { direct += it }
        index.byComponent[pkgKey]?.let { direct += it }
        return direct.toList()
    }

    private fun collectComponentIcons(index: PackIndex, component: ComponentName): List<String> {
        val direct = directMatches(index, component)
        // Variants only extend direct matches, so an app the pack does not list gets no icons at
        // all.
        if (direct.isEmpty()) return emptyList()
        return findVariations(direct, index.allDrawables)
    }

    /**
     * Finds additional icons for the same app: drawables whose names extend a
     * matched name (or its name without an `_alt`/numeric suffix) with `_...` or digits.
     */
    internal fun findVariations(direct: List<String>, allDrawables: Set<String>): List<String> {
        val result = linkedSetOf<String>()
        result += direct
        val prefixes = linkedSetOf<String>()
        for (base in direct) {
            val lower = base.lowercase()
            // A one-character name is still returned but is not used as a prefix, since it would
            // match almost every drawable.
            if (lower.length < 2) continue
            prefixes += lower
            // Example: "chrome_alt_2" strips to "chrome", so "chrome_dark" and "chrome2" are also
            // picked up as variants.
            val stripped = VARIANT_SUFFIX.replace(lower, "")
            if (stripped.length >= 2 && stripped != lower) prefixes += stripped
        }
        if (prefixes.isEmpty()) return result.toList()
        val extra = allDrawables
            .filter { name ->
                name !in result && prefixes.any { pfx -> isVariantOf(name.lowercase(), pfx) }
            }
            .sorted()
            .take(50)
        result.addAll(extra)
        return result.toList()
    }

    private val VARIANT_SUFFIX = Regex("(_alt(_\\d+)?|_\\d+)$")

    private fun isVariantOf(name: String, prefix: String): Boolean {
        if (name == prefix) return true
        if (name.startsWith("${prefix}_")) return true
        // Only an all-digit remainder counts, so "chrome2" is a variant of "chrome" but
        // "chromecast" is not.
        if (name.startsWith(prefix)) {
            val rest = name.removePrefix(prefix)
            if (rest.isNotEmpty() && rest.all { it.isDigit() }) return true
        }
        return false
    }

    /**
     * Builds the pack's index from appfilter.xml and drawable.xml, read from the pack's
     * xml resources or, when those are absent, from its assets. Parse failures are ignored.
     */
    private fun parsePack(context: Context, pack: String): PackIndex {
        val byComponent = HashMap<String, LinkedHashSet<String>>()
        val all = LinkedHashSet<String>()
        val res = runCatching { context.packageManager.getResourcesForApplication(pack) }
            .getOrNull() ?: return PackIndex(emptyMap(), emptySet())

        // Maps are filled in place, so entries read before a parse failure are kept.
        runCatching {
            val id = res.getIdentifier("appfilter", "xml", pack)
            if (id != 0) {
                res.getXml(id).use { readAppFilterEntries(it, byComponent, all) }
            } else {
                res.assets.open("appfilter.xml").use { stream ->
                    val parser = android.util.Xml.newPullParser()
                    // A null encoding lets the parser detect it from the stream.
                    parser.setInput(stream, null)
                    readAppFilterEntries(parser, byComponent, all)
                }
            }
        }.onFailure { Log.d("IconPacks", "no appfilter in $pack", it) }

        // drawable.xml lists the pack's drawables; merge them into the full set when present.
        runCatching {
            val id = res.getIdentifier("drawable", "xml", pack)
            if (id != 0) {
                res.getXml(id).use { readDrawableEntries(it, all) }
            } else {
                res.assets.open("drawable.xml").use { stream ->
                    val parser = android.util.Xml.newPullParser()
                    parser.setInput(stream, null)
                    readDrawableEntries(parser, all)
                }
            }
        }

        return PackIndex(byComponent.mapValues { it.value.toList() }, all)
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun readAppFilterEntries(
        parser: org.xmlpull.v1.XmlPullParser,
        byComponent: MutableMap<String, LinkedHashSet<String>>,
        all: MutableSet<String>,
    ) {
        var event = parser.eventType
        while (event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
            if (event == org.xmlpull.v1.XmlPullParser.START_TAG && parser.name == "item") {
                val drawable = parser.getAttributeValue(null, "drawable")
                if (!drawable.isNullOrEmpty()) {
                    all.add(drawable)
                    val comp = parser.getAttributeValue(null, "component")
                    val pkg = parser.getAttributeValue(null, "package")
                    when {
                        // When an item has both attributes, component wins. The drawable is still
                        // added to the full set even when it has neither.
                        comp != null -> byComponent.getOrPut(comp.lowercase()) { linkedSetOf() }.add(drawable)
                        pkg != null -> byComponent.getOrPut("package:${pkg.lowercase()}") { linkedSetOf() }.add(drawable)
                    }
                }
            }
            event = parser.next()
        }
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun readDrawableEntries(parser: org.xmlpull.v1.XmlPullParser, all: MutableSet<String>) {
        var event = parser.eventType
        while (event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
            if (event == org.xmlpull.v1.XmlPullParser.START_TAG && parser.name == "item") {
                val drawable = parser.getAttributeValue(null, "drawable")
                if (!drawable.isNullOrEmpty()) {
                    all.add(drawable)
                }
            }
            event = parser.next()
        }
    }
}
