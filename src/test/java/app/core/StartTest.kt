package app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : SdkTestBase() {
    @Test
    fun startReturnsWorkingSdkFromManifestConfiguration() {
        val click = server.createClick("hostdemo", mapOf("campaign" to "spring"), null)
        val configuration = com.installplus.sdk.android.InstallPlusSdk.loadConfiguration(app, server.url())
        assertEquals("hostdemo", configuration.appKey)
        val sdk = start(configuration.copy(clipboardPolicy = com.installplus.sdk.android.InstallPlusSdk.ClipboardPolicy.HostToken(click.pasteCode)))
        val data = await { sdk.getInstallData() }
        assertTrue(data.matched)
        assertEquals(mapOf("campaign" to "spring"), data.params)
    }
}
