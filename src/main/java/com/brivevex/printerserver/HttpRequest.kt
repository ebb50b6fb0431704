/*
 * Parses a minimal HTTP request from a raw stream: request line, then header lines up to an empty
 * line, then exactly Content-Length body bytes. The stream is left open and positioned after the
 * body.
 */
package com.brivevex.printerserver

import java.io.ByteArrayOutputStream
import java.io.InputStream

data class HttpRequest(
    val method: String,
    val path: String,
    val headers: Map<String, String>,
    val body: ByteArray
) {
    companion object {

        // Request line, headers up to an empty line, Content-Length bytes of body.
        fun read(input: InputStream): HttpRequest {
            val requestLine = readLine(input).split(" ")
            val headers = generateSequence { readLine(input).ifEmpty { null } }
                .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            // A missing or non-numeric Content-Length means an empty body.
            val length = headers["content-length"]?.toIntOrNull() ?: 0
            // A request line with no space yields an empty path; an empty or closed stream yields
            // empty method and path.
            return HttpRequest(requestLine[0], requestLine.getOrElse(1) { "" }, headers, input.readNBytes(length))
        }

        /**
         * Reads up to '\n' or end of stream and drops every '\r', so both CRLF and bare LF endings
         * work.
         */
        private fun readLine(input: InputStream): String {
            val line = ByteArrayOutputStream()
            var next = input.read()
            while (next != -1 && next != '\n'.code) {
                if (next != '\r'.code) line.write(next)
                next = input.read()
            }
            return line.toString(Charsets.US_ASCII.name())
        }
    }
}
