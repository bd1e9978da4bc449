/*
 * One query and its translation, as held in the array of a TransResult.
 */
package com.fenrorex.universal.entity.translate

class Result(val query: String, val translation: String)
