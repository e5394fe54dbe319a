/*
 * Two Robolectric checks on a bare Application. The first reads every field of each nested R class
 * by reflection and resolves its id against the packaged resources with the getter for that
 * resource type. The second asks PackageManager for the app's own package info and loads each
 * declared component by class name. Any mismatch surfaces as an assertion error or as an exception
 * from the resource or class lookup.
 */
package com.tellarex.app

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The committed R.java against the packaged resources, and the manifest against the classes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun everyIdOfRJavaResolvesToAValueOfItsType() {
        val res = context.resources
        // getInt(null) reads the static id of each field; aapt writes a dotted resource name such
        // as a style "Theme.App" as the field Theme_App, hence the replace above.
        for (type in R::class.java.declaredClasses) for (field in type.declaredFields) {
            val id = field.getInt(null)
            // The id names the same entry as the field: aapt kept R.java's ids.
            assertEquals(field.name, res.getResourceEntryName(id).replace('.', '_'))
            // Each type is read with its own getter, so an id that points at an entry of another
            // type throws. Plurals are read at quantity 2, and arrays must not be empty. A nested
            // R class not listed here fails the test instead of being skipped.
            when (type.simpleName) {
                "string" -> res.getString(id)
                "plurals" -> assertTrue(res.getQuantityString(id, 2).isNotEmpty())
                "array" -> assertTrue(res.getStringArray(id).isNotEmpty())
                "color" -> res.getColor(id, null)
                "drawable", "mipmap" -> assertNotNull(ResourcesCompat.getDrawable(res, id, null))
                "raw" -> res.openRawResource(id).use { assertTrue(it.read() >= 0) }
                "style" -> context.theme.applyStyle(id, true)
                "xml" -> res.getXml(id).close()
                else -> throw AssertionError("unexpected resource type ${type.simpleName}")
            }
        }
    }

    @Test
    fun theManifestsComponentsResolveToTheirClasses() {
        val flags = PackageManager.GET_ACTIVITIES or PackageManager.GET_SERVICES or
            PackageManager.GET_RECEIVERS or PackageManager.GET_PROVIDERS
        val info = context.packageManager.getPackageInfo(context.packageName, flags)
        // The application class named in the manifest must load too; the !! fails the test if no
        // application info comes back.
        Class.forName(info.applicationInfo!!.className)
        // An activity-alias entry carries the real activity in targetActivity, and its name is the
        // alias, so the alias's target is what gets loaded.
        val names = info.activities!!.map { it.targetActivity ?: it.name } +
            info.services!!.map { it.name } + info.receivers!!.map { it.name } + info.providers!!.map { it.name }
        // With fewer than eight names, a package info that came back with few or no components
        // fails here instead of passing with nothing loaded.
        assertTrue(names.size >= 8)
        names.forEach { Class.forName(it) }
    }
}
