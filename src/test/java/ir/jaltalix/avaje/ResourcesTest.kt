/*
 * Checks each <public> entry of public.xml: its hex id must equal the R constant that reflection
 * finds, and Resources must map that id back to the same type and name.
 */
package ir.jaltalix.avaje

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    /** Each resource that the app defines is pinned in public.xml, and found under R.java's id. */
    @Test
    fun everyDefinedResourceHasItsRJavaId() {
        val resources = RuntimeEnvironment.getApplication().resources
        // A tag with its attributes in another order, or with single quotes, does not match and is
        // skipped, and the count check below then fails.
        val pins = Regex("""<public type="(\w+)" name="([\w.]+)" id="0x(\w+)"""")
            .findAll(File("src/main/res/values/public.xml").readText()).toList()
        for (pin in pins) {
            val (type, name, hex) = pin.destructured
            val field = name.replace('.', '_')
            val id = Class.forName("ir.jaltalix.avaje.R\$$type").getField(field).getInt(null)
            assertEquals("$type/$name", hex.toLong(16).toInt(), id)
            assertEquals("$type/$name", "$type/$field", resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id).replace('.', '_'))
        }
        assertEquals(116, pins.size)
    }
}
