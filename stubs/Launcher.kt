// The start (README): the app under Robolectric, its host here, with a paired Bluetooth printer
// stand-in chosen on the screen and the print service that the screen started, until stopped.
package com.brivevex.printerserver.stubs

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.view.ViewGroup
import android.widget.ListView
import com.brivevex.printerserver.PrintService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        PRINTER_FILE.delete()
        pairPrinter("Impresora de prueba")
        tapPrinter(launchApp(), "Bluetooth: Impresora de prueba")
        startRequestedService()
        println("Servidor en http://localhost:8080/ (POST /print, POST /drawer); impresora: $PRINTER_FILE")
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(200)
        }
    }
}

fun pairPrinter(name: String) = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55").also {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(it).setName(name)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(it))
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
}

// As Android would: the launcher intent that the manifest declares.
@Suppress("UNCHECKED_CAST")
fun launchApp(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
}

fun tapPrinter(activity: Activity, label: String) {
    val list = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(1) as ListView
    val position = (0 until list.count).first { list.getItemAtPosition(it) == label }
    list.performItemClick(null, position, 0)
}

fun startRequestedService() =
    Robolectric.buildService(PrintService::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService).create()
