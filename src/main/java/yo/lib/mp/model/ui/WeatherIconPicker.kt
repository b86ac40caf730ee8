/*
 * Declares WeatherIconPicker with no members, so it holds no state or behavior.
 */
package yo.lib.mp.model.ui

class WeatherIconPicker
