package hd.app.data

/**
 * A registration was refused because the device limit is reached;
 * [devices] lists what is registered.
 */
class DeviceLimit(message: String, val devices: List<DeviceInfo>) : Exception(message)
