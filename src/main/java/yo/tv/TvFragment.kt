/*
 * Host fragment for TV screens that can also open the landscape organizer at a given landscape.
 */
package yo.tv

import app.testing.HostFragment

class TvFragment : HostFragment() {
    fun openLandscapeOrganizer(landscapeId: String?) = requireAppActivity().openLandscape(landscapeId, emptyMap())
}
