package hd.app.data

/**
 * The account as the host describes it: [current] identifies this device among
 * [devices], alongside the account [number], [email] and [logins].
 */
data class AccountInfo(
  val current: Long,
  val devices: List<DeviceInfo>,
  val number: Long,
  val email: String,
  val logins: List<String>,
)
