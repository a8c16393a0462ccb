// Stand-in for an installed icon pack app (an ADW-style theme answering `org.adw.launcher.THEMES`).
// Such a pack can't be installed on the Robolectric host, so this plays its package: a package
// manager entry, the theme activity the launcher queries for, and the pack's resources as
// `getResourcesForApplication` hands them out — `res/xml/appfilter.xml` (read from
// icon-pack-appfilter.xml beside this file) and one drawable for every name it lists.
// `install(context)` puts it on the Robolectric device.
package eu.elderex.launcher.stub

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Xml
import java.io.File
import java.io.StringReader
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPackageManager
import org.xmlpull.v1.XmlPullParser

object StubIconPack {
    const val PACKAGE = "org.example.iconpack"

    /** The pack's appfilter.xml, as shipped beside this file. */
    val appFilter: String get() = File("stubs/icon-pack-appfilter.xml").readText()

    fun install(context: Context) {
        val app = ApplicationInfo().apply { packageName = PACKAGE; name = PACKAGE }
        val activity = ActivityInfo().apply {
            packageName = PACKAGE
            name = "$PACKAGE.ThemeActivity"
            applicationInfo = app
        }
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = PACKAGE
            applicationInfo = app
            activities = arrayOf(activity)
        })
        pm.addResolveInfoForIntent(
            Intent("org.adw.launcher.THEMES"),
            ResolveInfo().apply { activityInfo = activity },
        )
        ShadowPackageManager.resources[PACKAGE] = PackResources(context.resources, appFilter)
    }

    /** The pack's resources: the appfilter xml and the drawables it names, by their own ids. */
    class PackResources(base: Resources, private val appFilter: String) :
        Resources(base.assets, base.displayMetrics, base.configuration) {

        private val drawables: List<String> =
            Regex("drawable=\"([^\"]+)\"").findAll(appFilter).map { it.groupValues[1] }.distinct().toList()

        override fun getIdentifier(name: String, defType: String?, defPackage: String?): Int = when {
            defPackage != PACKAGE -> 0
            defType == "xml" && name == "appfilter" -> XML_ID
            defType == "drawable" && name in drawables -> DRAWABLE_BASE + drawables.indexOf(name)
            else -> 0
        }

        override fun getXml(id: Int): XmlResourceParser {
            if (id != XML_ID) throw NotFoundException("xml #$id")
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(appFilter))
            return AppFilterParser(parser)
        }

        override fun getDrawable(id: Int, theme: Theme?): Drawable {
            val name = drawables.getOrNull(id - DRAWABLE_BASE) ?: throw NotFoundException("drawable #$id")
            // Each drawable gets its own colour, derived from its name.
            val hash = name.hashCode()
            return ColorDrawable(Color.rgb(hash and 0xFF, (hash shr 8) and 0xFF, (hash shr 16) and 0xFF))
        }
    }

    private class AppFilterParser(private val p: XmlPullParser) :
        XmlResourceParser, XmlPullParser by p, AttributeSet by Xml.asAttributeSet(p) {
        override fun close() {}
        override fun getAttributeNamespace(index: Int): String = p.getAttributeNamespace(index)
        override fun getAttributeCount(): Int = p.attributeCount
        override fun getAttributeName(index: Int): String = p.getAttributeName(index)
        override fun getAttributeValue(index: Int): String = p.getAttributeValue(index)
        override fun getAttributeValue(namespace: String?, name: String?): String? = p.getAttributeValue(namespace, name)
        override fun getPositionDescription(): String = p.positionDescription
    }

    private const val XML_ID = 0x7f7e0001
    private const val DRAWABLE_BASE = 0x7f7f0000
}
