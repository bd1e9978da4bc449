/*
 * PCMPlayer calls these on its own player thread for each session's start, write failure and
 * finish.
 */
package com.fenrorex.universal.player

interface IPlayerCallback {

    fun onPlayerFailure(sessionId: Int, error: Int)

    fun onPlayerFinished(sessionId: Int)

    fun onPlayerStarted(sessionId: Int)
}
