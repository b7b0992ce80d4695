package games.my.mrgs.internal.utils

import androidx.annotation.ColorInt

/**
 * The style of one system bar for [EdgeToEdge.enable]; it wraps androidx.activity's style.
 */
class SystemBarStyle private constructor(internal val style: androidx.activity.SystemBarStyle) {

    companion object {
        /**
         * Light bar content on [scrim], whatever the system theme.
         */
        @JvmStatic
        fun dark(@ColorInt scrim: Int): SystemBarStyle =
            SystemBarStyle(androidx.activity.SystemBarStyle.dark(scrim))
    }
}
