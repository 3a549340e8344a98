/*
 * Keeps one process-wide list of Bluetooth devices in a companion object, looked up and removed by
 * MAC address. Inserts that add a device, every clear and every removal post ON_DEVICE_LIST_CHANGE
 * on the default RxBus, so subscribers can refresh. Every caller shares this single ArrayList.
 */
package com.zenlerex.bleaircleaner.manager

import android.bluetooth.BluetoothDevice
import android.os.Build

import com.zenlerex.baselibrary.rxbus.RxBus
import com.zenlerex.baselibrary.rxbus.RxEvent
import com.zenlerex.bleaircleaner.event.DeviceEvent

class BleDeviceManager {

    companion object {

        // 当前设备管理列表
        private val bluetoothDevices : ArrayList<BluetoothDevice> = ArrayList()


        /**
         * contains relies on BluetoothDevice equality, which compares addresses. A device that is
         * already listed is skipped and no event is posted.
         */
        fun insertDevice(bluetoothDevice: BluetoothDevice) {
            if (!bluetoothDevices.contains(bluetoothDevice)) {
                bluetoothDevices.add(bluetoothDevice)
                RxBus.getDefault().post(RxEvent.createEnumEvent(DeviceEvent.ON_DEVICE_LIST_CHANGE))
            }
        }


        fun clearDevices() {
            bluetoothDevices.clear()
            // Posts the event even when the list was already empty.
            RxBus.getDefault().post(RxEvent.createEnumEvent(DeviceEvent.ON_DEVICE_LIST_CHANGE))
        }

        /**
         * Returns the first device whose address equals identifier, or null if none matches.
         */
        fun getDeviceByIdentifier(identifier: String) : BluetoothDevice? {
           return bluetoothDevices.filter { it.address == identifier }.firstOrNull()
        }

        fun removeDeviceByIdentifier(identifier: String) {
            // removeIf needs API 24. Older versions collect the matches into a separate list first
            // and then removeAll them. The event is posted even if nothing matched.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                bluetoothDevices.removeIf { it.address == identifier }
            } else {
                val list = bluetoothDevices.filter { it.address == identifier }
                bluetoothDevices.removeAll(list)
            }
            RxBus.getDefault().post(RxEvent.createEnumEvent(DeviceEvent.ON_DEVICE_LIST_CHANGE))
        }

        /**
         * Returns the live backing list, not a snapshot, so later inserts and removals show
         * through it.
         */
        fun getBleDevices() : List<BluetoothDevice> {
            return bluetoothDevices
        }



    }


}
