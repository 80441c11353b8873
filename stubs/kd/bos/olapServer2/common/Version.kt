// Stand-in for the storage engine (kd.bos.olapServer2): versions of the engine and of clients.
package kd.bos.olapServer2.common

data class Version(val majorVersion: Int, val minorVersion: Int) : Comparable<Version> {
    val stringValue: String
        get() = "$majorVersion.$minorVersion"

    override fun compareTo(other: Version): Int = compareValuesBy(this, other, { it.majorVersion }, { it.minorVersion })

    override fun toString() = stringValue

    companion object {
        private val current = Version(2, 1)

        fun createVersion(value: String): Version {
            val parts = value.trim().split('.')
            return Version(parts[0].toInt(), parts.getOrNull(1)?.toInt() ?: 0)
        }

        val currentVersion: Version?
            @JvmName("currentVersionValue") get() = current

        fun getCurrentVersion(): Version? = current
    }
}
