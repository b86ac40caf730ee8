/*
 * Keeps one WidgetController for the process and always returns that same instance.
 */
package widget

import yo.widget.WidgetController

object WidgetModule {
    private val controller = WidgetController()

    fun widgetController() = controller
}
