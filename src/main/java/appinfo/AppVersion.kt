/*
 * Reports used, total and max heap in megabytes by shifting byte counts right by 20.
 */
package appinfo

object AppVersion {
    fun memoryInfo() = Runtime.getRuntime().run {
        "memory: used=${(totalMemory() - freeMemory()) shr 20}MB, total=${totalMemory() shr 20}MB, max=${maxMemory() shr 20}MB"
    }
}
