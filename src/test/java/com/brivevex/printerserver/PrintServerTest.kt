/*
 * Starts the app as Android would, with a Bluetooth printer paired through shadows and a
 * printer-class USB device attached, then creates the service the activity asked to start. The
 * tests choose printers and options by tapping the real views, talk to the running server over a
 * local socket and compare the bytes the printer shadows appended to PRINTER_FILE. The file is
 * deleted in setup and between steps so each check sees only fresh output, and the service is
 * destroyed afterwards so the next test can bind port 8080 again.
 */
package com.brivevex.printerserver

import android.bluetooth.*
import android.graphics.*
import android.hardware.usb.*
import android.os.Looper
import android.view.View
import com.brivevex.printerserver.stubs.*
import java.io.*
import java.net.Socket
import java.util.UUID
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*

@Implements(BluetoothDevice::class)
class ShadowSecureSocketRefused : ShadowBluetoothDevice() {
    // Every secure RFCOMM socket fails here, so a test page only prints if another kind of socket
    // is tried.
    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket = throw IOException("rechazado")
}

// The app as it starts, with a paired Bluetooth printer and an attached USB printer.
@RunWith(RobolectricTestRunner::class)
class PrintServerTest {

    private lateinit var activity: android.app.Activity
    private lateinit var service: org.robolectric.android.controller.ServiceController<PrintService>

    @Before
    fun start() {
        PRINTER_FILE.delete()
        pairPrinter("Caja 1")
        val usbInterface = UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2)
        // Endpoint address 0x01 has the direction bit clear, so it is a bulk OUT endpoint the app
        // can send to.
        usbInterface.setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val configuration = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(arrayOf(usbInterface)) }
        val usbPrinter = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, null, "Impresora USB", "1.0",
            arrayOf(configuration), null, false, false, false, false, false
        ).build(IUsbSerialReader.Default())
        // Passing true grants access, so choosing this printer asks for no permission.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(usbPrinter, true)
        activity = launchApp()
        service = startRequestedService()
    }

    @After
    fun stop() {
        service.destroy()
    }

    private fun printed() = String(PRINTER_FILE.readBytes(), Charsets.ISO_8859_1)

    // Sends the body in the given pieces, with pauses between them.
    private fun request(requestLine: String, vararg pieces: ByteArray) = Socket("localhost", 8080).use {
        it.getOutputStream().write("$requestLine HTTP/1.1\r\nContent-Length: ${pieces.sumOf { it.size }}\r\n\r\n".toByteArray())
        // Pausing before each piece makes the body arrive in separate reads, so the server must
        // wait for all Content-Length bytes.
        pieces.forEach { piece ->
            Thread.sleep(200)
            it.getOutputStream().write(piece)
        }
        // Reads until the server closes the connection after its answer.
        String(it.getInputStream().readBytes())
    }

    private fun png(width: Int, height: Int, vararg black: Pair<Int, Int>): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Transparent, as a logo is, but for the black pixels.
        black.forEach { (x, y) -> bitmap.setPixel(x, y, Color.BLACK) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    private fun tapText(text: String) {
        val views = ArrayList<View>()
        activity.window.decorView.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT)
        views.single().performClick()
    }

    @Test
    fun printsImagesAndOpensDrawerOverHttpOnEachPrinterKind() {
        tapPrinter(activity, "Bluetooth: Caja 1")
        val image = png(384, 30, 0 to 0, 10 to 25)
        assertTrue(request("POST /print", image.copyOf(20), image.copyOfRange(20, image.size)).startsWith("HTTP/1.1 200 OK\r\n"))
        // 384 columns of 3 bytes a band; row 25 is the second bit of the second band.
        val band = "\u001B*\u0021\u0080\u0001"
        // ESC 3 0x18 sets a line spacing of 24 to match the band height; each band has 3 bytes for
        // each of 384 columns, 1152 in all, and column 10 of the second band starts 30 bytes in.
        assertTrue(printed().startsWith("\u001B@\u001B3\u0018" + band + "\u0080" + "\u0000".repeat(1151) + "\n" +
            band + "\u0000".repeat(30) + "\u0040" + "\u0000".repeat(1121) + "\n\u001B2"))
        assertTrue(printed().contains("-Fin Impresion-") && !printed().contains("\u001DV"))

        tapText("80 mm")
        tapText("Cortar papel")
        PRINTER_FILE.delete()
        request("POST /print", png(96, 10))
        // The band width 0x40 + 2·256 = 576 follows the 80 mm setting, not the 96-pixel image.
        assertTrue(printed().startsWith("\u001B@\u001B3\u0018\u001B*\u0021\u0040\u0002"))
        assertTrue(printed().endsWith("\u001Bd\u0003\u001DV\u0001"))

        PRINTER_FILE.delete()
        assertTrue(request("POST /drawer").startsWith("HTTP/1.1 200 OK\r\n"))
        tapPrinter(activity, "USB: Impresora USB")
        request("POST /drawer")
        // Both printers get identical bytes, appended in order: the Bluetooth one first, then USB.
        assertEquals("\u001B@\u001Bp\u0000\u0019\u00FA".repeat(2), printed())
    }

    @Test
    @Config(shadows = [ShadowSecureSocketRefused::class])
    fun screenPrintsTestPageThroughTheNextSocketKind() {
        tapPrinter(activity, "Bluetooth: Caja 1")
        tapText("Imprimir prueba")
        // The test print runs on a background thread and its Toast is posted to the main looper,
        // so the looper is idled until one appears.
        while (ShadowToast.getTextOfLatestToast() == null) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("Prueba impresa", ShadowToast.getTextOfLatestToast())
        assertTrue(printed().startsWith("\u001B@\u001Ba\u0001\u001BE\u0001Prueba de conexion\r\nCaja 1\r\n"))
    }

    @Test
    fun answersErrorsOverHttp() {
        val noPrinter = request("POST /drawer")
        assertTrue(noPrinter.startsWith("HTTP/1.1 500 Internal Server Error\r\n"))
        // 29 is the byte length of the message; no printer is saved yet.
        assertTrue(noPrinter.endsWith("Content-Length: 29\r\nConnection: close\r\n\r\nNo hay impresora seleccionada"))
        tapPrinter(activity, "Bluetooth: Caja 1")
        assertTrue(request("POST /print").endsWith("\r\n\r\nImagen invalida"))
        assertTrue(request("GET /print").startsWith("HTTP/1.1 404 Not Found\r\n"))
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        assertTrue(request("POST /drawer").endsWith("\r\n\r\nBluetooth esta apagado"))
        Preferences.setUsbPrinter(activity, 1, 2, "Otra")
        // Vendor and product ids 1 and 2 match no attached device.
        assertTrue(request("POST /drawer").endsWith("\r\n\r\nImpresora USB no conectada"))
    }
}
