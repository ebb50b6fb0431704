// Stand-in for the receipt printer (a device): shadows of BluetoothSocket and UsbDeviceConnection that
// append what the app sends to target/printer.bin. Every socket connects, again after close too.
package com.brivevex.printerserver.stubs

import android.bluetooth.BluetoothSocket
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.io.File
import java.io.FileOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

val PRINTER_FILE = File("target/printer.bin")

@Implements(BluetoothSocket::class)
class ShadowPrinterSocket {

    @Implementation
    fun connect() {
    }

    @Implementation
    fun getOutputStream() = FileOutputStream(PRINTER_FILE, true)
}

@Implements(UsbDeviceConnection::class)
class ShadowPrinterUsbConnection : ShadowUsbDeviceConnection() {

    /**
     * Always reports all length bytes as sent, ignoring timeout, where Android's bulkTransfer
     * returns a negative value on failure.
     */
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        FileOutputStream(PRINTER_FILE, true).use { it.write(buffer, 0, length) }
        return length
    }
}
