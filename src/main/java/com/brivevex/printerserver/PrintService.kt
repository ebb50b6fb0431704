/*
 * Hosts the print server in a foreground service so it keeps listening without the screen.
 * onCreate creates a low-importance notification channel, enters the foreground and then starts
 * the server, and onDestroy closes it; the service cannot be bound.
 */
package com.brivevex.printerserver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent

class PrintService : Service() {

    private val server = PrintHttpServer(this)

    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel("servidor", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
        val notification = Notification.Builder(this, channel.id)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Escuchando en el puerto ${PrintHttpServer.PORT}")
            .build()
        // Called in onCreate, ahead of the server, as a service started with
        // startForegroundService must do soon after starting.
        startForeground(1, notification)
        server.start()
    }

    override fun onDestroy() {
        server.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?) = null
}
