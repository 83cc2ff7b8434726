package com.quamevan.dd

/**
 * 连接设备的设备级身份信息，用于定位匹配的 DD 包。纯值对象，无 Android 依赖。
 *
 * @param manufacturer 设备制造商 ID
 * @param deviceType 设备类型 ID
 * @param deviceRevision 设备修订版本
 * @param ddRevision DD 修订版本
 */
data class DdDeviceIdentity(
    val manufacturer: Int,
    val deviceType: Int,
    val deviceRevision: Int,
    val ddRevision: Int,
)
