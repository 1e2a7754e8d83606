// Stand-in for the analytics SDK's logger. It is not the SDK's own code.
package com.npaw.shared.extensions

object Log {
    class Logger(private val tag: String) {
        fun verbose(message: String) {
            println("$tag: $message")
        }
    }
}
