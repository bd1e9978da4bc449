package com.fenrorex.universal.entity.translate

/**
 * code is 0 on success; result is null on failure.
 */
class TransResult(val session: Int, val from: String, val to: String, val code: Int, val result: Array<Result>? = null)
