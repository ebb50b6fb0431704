/*
 * Sends ESC/POS jobs (an image, a test page or a cash-drawer pulse) to the printer stored in
 * Preferences, over either USB bulk transfer or a Bluetooth RFCOMM socket. Each public method puts
 * its command bytes in a lambda and passes it to writeToSelectedPrinter, which opens the
 * transport, runs the lambda on an OutputStream, flushes and closes the connection. Print jobs end
 * through finishPrint, which adds an end marker, a paper feed and an optional cut. Every call
 * blocks the calling thread with I/O and fixed Thread.sleep pauses, and setup failures throw
 * IllegalStateException through error() with Spanish messages.
 */
package com.brivevex.printerserver

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.text.DateFormat
import java.util.Date
import java.util.UUID

class BluetoothPrinterManager(
    private val context: Context
) {

    /**
     * Standard Serial Port Profile UUID, used by the first two Bluetooth connection attempts.
     */
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    fun printImage(file: File) {
        // The image is decoded inside the lambda, after the connection is open; an undecodable
        // file throws there, and the surrounding use block closes the connection.
        writeToSelectedPrinter { output ->
            output.write(byteArrayOf(27, 64))
            writeImageBands(output, EscPosImage.bandBytes(context, file))
            output.flush()
            Thread.sleep(2200)
            // The ESC @ reset after the bands, following a 2.2 s pause, clears image-mode state
            // before finishPrint writes text.
            resetPrinterState(output)
            finishPrint(output)
        }
    }

    fun printTestPage() {
        val timestamp = DateFormat
            .getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
            .format(Date())
        // Resolved before connecting; US_ASCII encoding turns any non-ASCII character in the name
        // into '?'.
        val printerName = Preferences.printerName(context) ?: "Impresora"

        writeToSelectedPrinter { output ->
            output.write(byteArrayOf(27, 64))
            // ESC a 1 centres the lines and ESC E 1 turns bold on until ESC E 0 below.
            output.write(byteArrayOf(27, 97, 1))
            output.write(byteArrayOf(27, 69, 1))

            output.write("Prueba de conexion\r\n".toByteArray(Charsets.US_ASCII))
            output.write("$printerName\r\n".toByteArray(Charsets.US_ASCII))
            output.write("$timestamp\r\n".toByteArray(Charsets.US_ASCII))
            output.write(byteArrayOf(27, 69, 0))

            finishPrint(output)
        }
    }

    @Suppress("MissingPermission")
    fun openCashDrawer() {
        // ESC p pulses drawer pin 0; no finishPrint is called, so no marker, feed or cut is
        // produced, and the 300 ms pause comes before the connection closes.
        writeToSelectedPrinter { output ->
            output.write(byteArrayOf(27, 64))
            output.write(byteArrayOf(27, 112, 0, 25, -6))
            output.flush()
            Thread.sleep(300)
        }
    }

    /**
     * The order is marker, then ESC d 4 (feed four lines), then flush, then the optional cut, so
     * the marker clears the print head before any cut.
     */
    private fun finishPrint(output: OutputStream) {
        printEndMarker(output)
        output.write(byteArrayOf(27, 100, 4))
        output.flush()
        cutPaperIfEnabled(output)
    }

    /**
     * The first and last entries from EscPosImage are the line-spacing commands; every entry is
     * flushed on its own with a 35 ms gap.
     */
    private fun writeImageBands(output: OutputStream, bands: List<ByteArray>) {
        bands.forEach { band ->
            output.write(band)
            output.flush()
            Thread.sleep(35)
        }
    }

    /**
     * ESC @ re-initialises, then default line spacing, left alignment and bold off are set
     * explicitly.
     */
    private fun resetPrinterState(output: OutputStream) {
        output.write(byteArrayOf(27, 64))
        output.write(byteArrayOf(27, 50))
        output.write(byteArrayOf(27, 97, 0))
        output.write(byteArrayOf(27, 69, 0))
        output.flush()
        Thread.sleep(150)
    }

    /**
     * Not flushed here; finishPrint flushes after the feed that follows.
     */
    private fun printEndMarker(output: OutputStream) {
        output.write(byteArrayOf(10))
        output.write(byteArrayOf(27, 97, 1))
        output.write("-Fin Impresion-\r\n".toByteArray(Charsets.US_ASCII))
        output.write(byteArrayOf(27, 97, 0))
    }

    /**
     * Feeds three more lines, then GS V 1 cuts; skipped entirely when the preference is false.
     */
    private fun cutPaperIfEnabled(output: OutputStream) {
        if (Preferences.cutPaper(context)) {
            output.write(byteArrayOf(27, 100, 3))
            output.write(byteArrayOf(29, 86, 1))
            output.flush()
            Thread.sleep(300)
        }
    }

    private fun writeToSelectedPrinter(write: (OutputStream) -> Unit) {
        // Only the exact value "usb" selects USB; any other value, including null, takes the
        // Bluetooth path.
        if (Preferences.printerType(context) == "usb") {
            writeToUsbPrinter(write)
            return
        }

        val address = Preferences.printerAddress(context)
            ?: error("No hay impresora seleccionada")

        // The runtime permission is checked only on Android 12 (API 31) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            error("Falta permiso BLUETOOTH_CONNECT")
        }

        val adapter = BluetoothAdapter.getDefaultAdapter() ?: error("Bluetooth no disponible")

        if (!adapter.isEnabled) error("Bluetooth esta apagado")

        val device = adapter.getRemoteDevice(address)

        // Discovery is cancelled and a 350 ms pause follows before any connect attempt.
        adapter.cancelDiscovery()
        Thread.sleep(350)

        // Tried in order until one connects; the last one opens RFCOMM channel 1 via the hidden API.
        val socket = connectBluetoothSocket(
            listOf(
                "socket seguro SPP" to {
                    device.createRfcommSocketToServiceRecord(sppUuid)
                },
                "socket inseguro SPP" to {
                    device.createInsecureRfcommSocketToServiceRecord(sppUuid)
                },
                "canal RFCOMM 1" to {
                    device.javaClass
                        .getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                        .invoke(device, 1) as BluetoothSocket
                }
            )
        )

        // use closes the socket even when the lambda throws.
        socket.use {
            val output = it.outputStream

            write(output)
            output.flush()
            Thread.sleep(250)
        }
    }

    /**
     * Returns the first socket that connects; each failure records its label with the deepest
     * cause message, closes the partial socket and waits 450 ms before the next attempt. If every
     * attempt fails, one error joins all messages with " | "; an empty list fails at once with no
     * messages.
     */
    @Suppress("MissingPermission")
    private fun connectBluetoothSocket(
        attempts: List<Pair<String, () -> BluetoothSocket>>
    ): BluetoothSocket {
        val errors = mutableListOf<String>()

        for ((label, createSocket) in attempts) {
            var socket: BluetoothSocket? = null

            try {
                // If createSocket itself throws (for example the reflective call), socket stays
                // null and the close below is skipped.
                socket = createSocket()
                socket.connect()
                return socket
            } catch (error: Exception) {
                errors.add("$label: ${error.rootMessage()}")

                try {
                    socket?.close()
                } catch (_: IOException) {
                }

                Thread.sleep(450)
            }
        }

        error(
            "No se pudo conectar con la impresora. " +
                "Verifique que este emparejada en Ajustes Bluetooth y que no este conectada a otro dispositivo. " +
                errors.joinToString(" | ")
        )
    }

    /**
     * Walks the cause chain to its deepest throwable and falls back to its class name when that
     * throwable has no message.
     */
    private fun Throwable.rootMessage(): String {
        var current = this
        while (current.cause != null) {
            current = current.cause!!
        }
        return current.message ?: current.javaClass.simpleName
    }

    /**
     * Picks the first attached device whose vendor and product IDs match the stored ones; USB
     * permission must already be granted, since none is requested here.
     */
    @Suppress("MissingPermission")
    private fun writeToUsbPrinter(write: (OutputStream) -> Unit) {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val vendorId = Preferences.usbVendorId(context)
        val productId = Preferences.usbProductId(context)
        val device = usbManager.deviceList.values.firstOrNull {
            it.vendorId == vendorId && it.productId == productId
        } ?: error("Impresora USB no conectada")

        if (!usbManager.hasPermission(device)) error("Falta permiso para usar la impresora USB")

        val target = device.findUsbTarget() ?: error("No se encontro endpoint de impresion USB")
        val connection = usbManager.openDevice(device) ?: error("No se pudo abrir la impresora USB")

        // Building the stream claims the interface; use releases it and closes the connection
        // after the final flush.
        UsbPrinterOutputStream(connection, target.usbInterface, target.endpoint).use { output ->
            write(output)
            output.flush()
        }
    }

    // First bulk OUT endpoint of any interface.
    private fun UsbDevice.findUsbTarget(): UsbTarget? {
        // Interfaces are scanned in index order, then endpoints within each; null when no
        // interface has a bulk OUT endpoint.
        for (interfaceIndex in 0 until interfaceCount) {
            val usbInterface = getInterface(interfaceIndex)

            for (endpointIndex in 0 until usbInterface.endpointCount) {
                val endpoint = usbInterface.getEndpoint(endpointIndex)

                if (endpoint.direction == UsbConstants.USB_DIR_OUT && endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    return UsbTarget(usbInterface, endpoint)
                }
            }
        }
        return null
    }

    /**
     * Keeps the endpoint together with its owning interface, which must be claimed before
     * transfers on that endpoint.
     */
    private data class UsbTarget(
        val usbInterface: UsbInterface,
        val endpoint: UsbEndpoint
    )

    /**
     * Owns the connection: closes it when the claim fails and on close().
     */
    private class UsbPrinterOutputStream(
        private val connection: UsbDeviceConnection,
        private val usbInterface: UsbInterface,
        private val endpoint: UsbEndpoint
    ) : OutputStream() {

        /**
         * Makes close idempotent, so a second call does not release or close again.
         */
        private var closed = false

        init {
            // force = true detaches any kernel driver holding the interface; on failure the
            // constructor throws, so no stream exists to close.
            if (!connection.claimInterface(usbInterface, true)) {
                connection.close()
                error("No se pudo reclamar la interfaz USB")
            }
        }

        override fun write(oneByte: Int) {
            // A single byte goes through the chunked path as a one-element array.
            write(byteArrayOf(oneByte.toByte()))
        }

        /**
         * Sends at most CHUNK_SIZE bytes per bulk transfer, advancing by the count actually
         * written; 10000 bytes go out as 4096, 4096 and 1808. A partial write resends the rest
         * from offset + sent.
         */
        override fun write(buffer: ByteArray, offset: Int, count: Int) {
            var sent = 0
            while (sent < count) {
                val chunkLength = minOf(CHUNK_SIZE, count - sent)
                val chunk = buffer.copyOfRange(offset + sent, offset + sent + chunkLength)
                // The timeout is 5000 ms; a zero or negative result aborts the whole write.
                val written = connection.bulkTransfer(endpoint, chunk, chunk.size, 5_000)
                if (written <= 0) error("Error enviando datos a impresora USB")
                sent += written
            }
        }

        override fun close() {
            if (closed) return
            connection.releaseInterface(usbInterface)
            connection.close()
            closed = true
        }

        private companion object {
            const val CHUNK_SIZE = 4096
        }
    }
}
