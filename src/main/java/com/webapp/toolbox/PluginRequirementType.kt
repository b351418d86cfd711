/*
 * Four requirement kinds: ready, install, update or repair.
 */
package com.webapp.toolbox

enum class PluginRequirementType {
    READY,
    INSTALL,
    UPDATE,
    REPAIR,
}
