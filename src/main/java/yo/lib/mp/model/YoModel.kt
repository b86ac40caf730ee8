/*
 * Holds the process-wide location manager and the root domain that landscape addresses are built
 * on.
 */
package yo.lib.mp.model

import yo.lib.mp.model.location.LocationManager

object YoModel {
    val locationManager = LocationManager()
    var rootDomain = "localhost"
}
