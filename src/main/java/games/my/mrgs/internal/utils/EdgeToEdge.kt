package games.my.mrgs.internal.utils

import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.annotation.ColorInt

/**
 * Lays an activity out behind the system bars, through androidx.activity.
 */
object EdgeToEdge {

    @ColorInt
    private val DEFAULT_DARK_SCRIM = Color.argb(0x80, 0x1b, 0x1b, 0x1b)

    /**
     * The scrim of a dark bar over content that would make it unreadable.
     */
    @JvmStatic
    @ColorInt
    fun getDefaultDarkScrim(): Int = DEFAULT_DARK_SCRIM

    /**
     * Call before the activity's super.onCreate. The navigation bar keeps androidx's default
     * style.
     */
    @JvmStatic
    fun enable(activity: ComponentActivity, statusBarStyle: SystemBarStyle) {
        activity.enableEdgeToEdge(statusBarStyle.style)
    }
}
