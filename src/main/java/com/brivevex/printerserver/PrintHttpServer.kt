/*
 * Serves a tiny HTTP interface on PORT: one background thread accepts connections in turn, parses
 * each with HttpRequest and passes POST /print bodies and POST /drawer to BluetoothPrinterManager.
 * Answers are plain text with Content-Length and Connection: close, and any exception becomes a
 * 500 carrying its message.
 */
package com.brivevex.printerserver

import android.content.Context
import java.io.File
import java.net.ServerSocket
import java.net.Socket

// One request at a time, as there is one printer.
class PrintHttpServer(private val context: Context) {

    private val printer = BluetoothPrinterManager(context)
    private lateinit var server: ServerSocket

    fun start() {
        server = ServerSocket(PORT)
        Thread {
            // After stop closes the socket, accept throws, the error is swallowed and this check
            // ends the loop.
            while (!server.isClosed) {
                try {
                    server.accept().use(::handle)
                } catch (_: Exception) {
                }
            }
        }.start()
    }

    fun stop() {
        server.close()
    }

    private fun handle(socket: Socket) {
        val request = HttpRequest.read(socket.getInputStream().buffered())
        val (status, text) = try {
            when ("${request.method} ${request.path}") {
                "POST /print" -> {
                    // The body goes to a temporary file in the cache, which finally deletes even
                    // when printing throws.
                    val file = File.createTempFile("print", ".img", context.cacheDir)
                    try {
                        file.writeBytes(request.body)
                        printer.printImage(file)
                    } finally {
                        file.delete()
                    }
                    "200 OK" to "Impreso"
                }
                "POST /drawer" -> {
                    printer.openCashDrawer()
                    "200 OK" to "Cajon abierto"
                }
                else -> "404 Not Found" to "No encontrado"
            }
        } catch (error: Exception) {
            "500 Internal Server Error" to (error.message ?: error.javaClass.simpleName)
        }

        // Content-Length counts UTF-8 bytes, not characters.
        val body = text.toByteArray()
        socket.getOutputStream().run {
            write("HTTP/1.1 $status\r\nContent-Type: text/plain\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
            write(body)
            flush()
        }
    }

    companion object {
        const val PORT = 8080
    }
}
