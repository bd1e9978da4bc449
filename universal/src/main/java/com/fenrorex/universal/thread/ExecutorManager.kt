/*
 * Holds two single-thread executors, one for recognition and one for synthesis. They are created
 * once, by the lazy instance that build returns, even when first reached from several threads.
 * Tasks on each executor run one at a time, in the order submitted.
 */
package com.fenrorex.universal.thread

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * One worker thread per job, shared by every engine; callers clear the queues to drop work.
 */
class ExecutorManager private constructor() {

    val recognitionThread: ThreadPoolExecutor = singleThread("recognition")

    val synthesisThread: ThreadPoolExecutor = singleThread("synthesis")

    companion object {

        private val instance by lazy { ExecutorManager() }

        fun build(): ExecutorManager {
            return instance
        }

        private fun singleThread(name: String): ThreadPoolExecutor {
            // With core and max size 1 and an unbounded queue, extra tasks wait instead of being
            // rejected; daemon threads don't keep the process alive.
            return ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue()) {
                Thread(it, name).apply { isDaemon = true }
            }
        }
    }
}
