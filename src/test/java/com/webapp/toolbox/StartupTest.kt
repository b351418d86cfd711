package com.webapp.toolbox

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupTest : AppTest() {
    @Test
    fun homeShowsTheBackendsCategoriesAndPlugins() {
        waitForText("计算器")
        waitForText("影音娱乐")
    }
}
