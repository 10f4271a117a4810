package hd.app.data

import java.time.Instant

/** One registered device. */
data class DeviceInfo(val id: Long, val name: String, val lastSeen: Instant)
