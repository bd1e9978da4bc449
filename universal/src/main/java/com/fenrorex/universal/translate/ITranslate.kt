/*
 * A translator that turns a query between two language ids into a TransResult returned by the call
 * itself.
 */
package com.fenrorex.universal.translate

import com.fenrorex.universal.entity.translate.TransResult

interface ITranslate {

    fun onDestroy()

    fun translate(session: Int, query: String, fromId: Int, toId: Int): TransResult

    fun retryCount(count: Int)
}
