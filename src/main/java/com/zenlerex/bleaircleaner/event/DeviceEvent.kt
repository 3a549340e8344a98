/*
 * Lists the stages of a BLE device: list change, connect start, connect success, service
 * discovery, characteristic setup and data change.
 */
package com.zenlerex.bleaircleaner.event

enum class DeviceEvent {

    /**
     * 设备列表变更
     */
    ON_DEVICE_LIST_CHANGE,

    /**
     * 设备开始连接
     */
    ON_DEVICE_START_CONNECT,

    /**
     * 设备连接成功
     */
    ON_DEVICE_CONNECT_SUCCESS,

    /**
     * 发现设备服务成功
     */
    ON_DISCOVER_SERVICE_SUCCESS,

    /**
     * 设置监听成功
     */
    ON_SETUP_CHARACTERISTIC_SUCCESS,

    /**
     * 设备数据变更
     */
    ON_DEVICE_DATA_CHANGE

}
