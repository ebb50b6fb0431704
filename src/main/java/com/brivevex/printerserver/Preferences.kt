/*
 * Keeps the chosen printer and print options in a private SharedPreferences file named "printer",
 * reopened through the given context on every call, so a value saved from the screen is read back
 * by any other component. Each setter writes its keys in one editor and applies it, which updates
 * memory at once and disk later.
 */
package com.brivevex.printerserver

import android.content.Context
import android.content.SharedPreferences

object Preferences {

    private fun prefs(context: Context) = context.getSharedPreferences("printer", Context.MODE_PRIVATE)

    private fun edit(context: Context, change: SharedPreferences.Editor.() -> Unit) = prefs(context).edit().apply(change).apply()

    fun printerType(context: Context) = prefs(context).getString("printerType", null)

    fun printerAddress(context: Context) = prefs(context).getString("printerAddress", null)

    fun printerName(context: Context) = prefs(context).getString("printerName", null)

    /**
     * Reads -1 when no USB printer is stored.
     */
    fun usbVendorId(context: Context) = prefs(context).getInt("usbVendorId", -1)

    fun usbProductId(context: Context) = prefs(context).getInt("usbProductId", -1)

    fun cutPaper(context: Context) = prefs(context).getBoolean("cutPaper", false)

    // 58 mm paper at 203 dpi.
    fun printerWidthPx(context: Context) = prefs(context).getInt("printerWidthPx", 384)

    /**
     * Switching printer kind leaves the other kind's keys stored; only printerType changes between
     * them.
     */
    fun setBluetoothPrinter(context: Context, address: String, name: String) = edit(context) {
        putString("printerType", "bluetooth").putString("printerAddress", address).putString("printerName", name)
    }

    fun setUsbPrinter(context: Context, vendorId: Int, productId: Int, name: String) = edit(context) {
        putString("printerType", "usb").putInt("usbVendorId", vendorId).putInt("usbProductId", productId).putString("printerName", name)
    }

    fun setCutPaper(context: Context, cut: Boolean) = edit(context) { putBoolean("cutPaper", cut) }

    fun setPrinterWidthPx(context: Context, widthPx: Int) = edit(context) { putInt("printerWidthPx", widthPx) }
}
