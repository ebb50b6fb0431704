/*
 * Starts the foreground print service, asks for Bluetooth connect permission, and builds its whole
 * screen in code: a status line, a list of paired Bluetooth and attached USB devices, a paper-cut
 * checkbox, two paper-width buttons and a test-print button. Every choice is written straight to
 * Preferences, so the activity holds no printer settings of its own. The list's labels and the
 * printerChoices actions are filled side by side, so the position of a tapped row picks its
 * action. onResume rebuilds the list and the status whenever the screen comes back.
 */
package com.brivevex.printerserver

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

class MainActivity : Activity() {

    private lateinit var status: TextView
    private lateinit var printerList: ArrayAdapter<String>
    /**
     * Holds one action per list row, at the same index as its label in printerList; both are
     * cleared and refilled together, or a tap would run another device's action.
     */
    private val printerChoices = mutableListOf<() -> Unit>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A service that is already running is not created again, so reopening the screen does not
        // open a second server socket.
        startForegroundService(Intent(this, PrintService::class.java))
        if (!hasBluetoothPermission()) requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 1)

        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        status = TextView(this)
        layout.addView(status)

        printerList = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        layout.addView(ListView(this).apply {
            adapter = printerList
            setOnItemClickListener { _, _, position, _ ->
                printerChoices[position]()
                showChosenPrinter()
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        layout.addView(CheckBox(this).apply {
            text = "Cortar papel"
            isChecked = Preferences.cutPaper(context)
            setOnCheckedChangeListener { _, checked -> Preferences.setCutPaper(context, checked) }
        })

        // Each button's id is its paper width in dots.
        layout.addView(RadioGroup(this).apply {
            for ((label, widthPx) in listOf("58 mm" to 384, "80 mm" to 576)) {
                addView(RadioButton(context).apply {
                    text = label
                    id = widthPx
                    // If the stored width is neither 384 nor 576, no button starts checked.
                    isChecked = Preferences.printerWidthPx(context) == widthPx
                })
            }
            // The id handed in is the checked button's, so choosing 80 mm stores 576.
            setOnCheckedChangeListener { _, widthPx -> Preferences.setPrinterWidthPx(context, widthPx) }
        })

        layout.addView(Button(this).apply {
            text = "Imprimir prueba"
            setOnClickListener { printTestPage() }
        })
        setContentView(layout)
    }

    // Again after the permission request.
    override fun onResume() {
        super.onResume()
        listPrinters()
        showChosenPrinter()
    }

    /**
     * Below Android 12 this permission is not requested at runtime, so it counts as held.
     */
    private fun hasBluetoothPermission() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    @Suppress("MissingPermission")
    private fun listPrinters() {
        printerList.clear()
        printerChoices.clear()
        if (hasBluetoothPermission()) {
            // A device without Bluetooth gives a null adapter and so no Bluetooth rows.
            BluetoothAdapter.getDefaultAdapter()?.bondedDevices.orEmpty().forEach { device ->
                val name = device.name ?: device.address
                printerList.add("Bluetooth: $name")
                printerChoices.add { Preferences.setBluetoothPrinter(this, device.address, name) }
            }
        }
        val usbManager = getSystemService(UsbManager::class.java)!!
        usbManager.deviceList.values.forEach { device ->
            val name = device.productName ?: device.deviceName
            printerList.add("USB: $name")
            printerChoices.add {
                Preferences.setUsbPrinter(this, device.vendorId, device.productId, name)
                // The printer is saved first, whatever the user answers; permission is asked only
                // when it is not yet held.
                if (!usbManager.hasPermission(device)) {
                    val intent = Intent("$packageName.USB_PERMISSION").setPackage(packageName)
                    usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                }
            }
        }
    }

    private fun showChosenPrinter() {
        status.text = "Servidor en el puerto ${PrintHttpServer.PORT}\nImpresora: ${Preferences.printerName(this) ?: "ninguna"}"
    }

    private fun printTestPage() {
        // Printing runs off the main thread, and only the Toast goes back to it, showing the
        // exception message or, if that is null, the class name.
        Thread {
            val message = try {
                BluetoothPrinterManager(this).printTestPage()
                "Prueba impresa"
            } catch (error: Exception) {
                error.message ?: error.javaClass.simpleName
            }
            runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
        }.start()
    }
}
