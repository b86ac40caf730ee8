/*
 * Holds a mutable list of widgets, each tied to a location id. getWidgets returns that same list
 * typed as read-only.
 */
package yo.widget

class WidgetController {
    class Widget(val locationId: String)

    @JvmField val widgets = ArrayList<Widget>()

    fun getWidgets(): List<Widget> = widgets
}
