package com.webapp.toolbox

import com.webapp.toolbox.PluginRequirementType.INSTALL
import com.webapp.toolbox.PluginRequirementType.READY
import com.webapp.toolbox.PluginRequirementType.REPAIR
import com.webapp.toolbox.PluginRequirementType.UPDATE
import com.webapp.toolbox.data.PluginItem
import org.junit.Assert.assertEquals
import org.junit.Test

/** determinePluginRequirement: what a tap on a plugin leads to, from the local install and the server's release. */
class PluginRulesTest {
    private val server = PluginItem(2, "二维码工具", "qrcode", "", "", "com.toolbox.plugin.qrcode", "1.1.0", 2,
        "/files/com.toolbox.plugin.qrcode.apk", 10, "ABCDEF", 5, true, false, "实用工具", 1)

    private fun requirement(
        plugin: PluginItem = server,
        installed: Boolean = true,
        localPackage: String? = server.packageName,
        localRelease: Int = 2,
        localHash: String = "abcdef",
    ) = determinePluginRequirement(plugin, installed, localPackage, localRelease, localHash)

    @Test
    fun installRepairUpdateReady() {
        assertEquals(INSTALL, requirement(installed = false).type)
        assertEquals(INSTALL, requirement(server.copy(packageName = " ")).type)
        assertEquals(PluginRequirement(REPAIR, 2), requirement(localPackage = "com.toolbox.plugin.other"))
        assertEquals(REPAIR, requirement(localRelease = 0).type)
        assertEquals(REPAIR, requirement(localHash = "123456").type)
        // A newer release is an update even when the local hash differs.
        assertEquals(PluginRequirement(UPDATE, 1), requirement(localRelease = 1, localHash = "123456"))
        // The hash is compared ignoring case; an unknown package or hash does not ask for a repair.
        assertEquals(PluginRequirement(READY, 2), requirement())
        assertEquals(READY, requirement(localPackage = null, localHash = "").type)
        assertEquals(READY, requirement(server.copy(fileHash = ""), localHash = "123456").type)
        assertEquals(READY, requirement(localRelease = 3).type)
    }
}
