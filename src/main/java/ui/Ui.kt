/*
 * Resolves server addresses from settings. A missing key falls back to localhost on port 8077 for
 * the yo server key and 8078 for any other key.
 */
package ui

import services.AppServices

object ServerUrls {
    fun yoServerUrlKey() = "yoServerUrl"
    fun mapServerUrlKey() = "mapServerUrl"
    fun mapLinkKey() = "mapLink"

    fun url(key: String) = AppServices.settings().getString(key, null) ?: "http://localhost:" + if (key == yoServerUrlKey()) 8077 else 8078
}

class SimpleMenuItem(val id: String, private val label: String) {
    override fun toString() = label
}
