/*
 * Names two data events: data received from a device, and data being chosen.
 */
package com.zenlerex.bleaircleaner.event

enum class DataEvent {

    /**
     * 接受到设备上传数据事件
     */
    ON_RECEIVE_DATA,

    /**
     * 选择数据事件
     */
    ON_CHOOSE_DATA

}
