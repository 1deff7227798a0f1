/*
 * Checks that the runner starts the app's own App class and that pressing parse with empty input
 * shows the empty-input message in the error colour.
 */
package com.syvitra.shiying

import android.widget.TextView
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appStartsAndEmptyInputAsksForALink() {
        assertEquals(App::class.java, RuntimeEnvironment.getApplication().javaClass)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.btnParse).performClick()
        // Idling runs any work the click posted before the status is read.
        shadowOf(Looper.getMainLooper()).idle()
        val status = activity.findViewById<TextView>(R.id.status)
        assertEquals("请先粘贴分享链接", status.text.toString())
        assertEquals(ContextCompat.getColor(activity, R.color.error), status.currentTextColor)
    }
}
