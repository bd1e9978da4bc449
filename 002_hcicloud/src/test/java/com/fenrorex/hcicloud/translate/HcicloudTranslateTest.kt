/*
 * Tests HcicloudTranslate.translate. summary() gathers a TransResult's session, language codes and
 * code into one list to compare.
 */
package com.fenrorex.hcicloud.translate

import com.fenrorex.universal.entity.translate.TransResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HcicloudTranslateTest {

    private val translate = HcicloudTranslate(RuntimeEnvironment.getApplication())

    private fun summary(result: TransResult) = listOf(result.session, result.from, result.to, result.code)

    @Test
    fun translatesBetweenMappedLanguages() {
        val result = translate.translate(5, "hello", 2, 1)
        assertEquals(listOf(5, "en", "zh", 0), summary(result))
        // HciCloudMt.hciMtTrans marks the text with the target code instead of translating it,
        // which gives "[zh] hello".
        assertEquals(listOf("hello" to "[zh] hello"), result.result!!.map { it.query to it.translation })
    }

    @Test
    fun unmappedLanguageIsAnError() {
        val result = translate.translate(6, "hello", 99, 1)
        // The target is still mapped and only the source code is left empty. No result list is
        // made.
        assertEquals(listOf(6, "", "zh", 59003), summary(result))
        assertNull(result.result)
    }
}
