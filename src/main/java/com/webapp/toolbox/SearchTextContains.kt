/*
 * Tests whether a plugin's search text contains the keyword, case-sensitively.
 */
package com.webapp.toolbox

internal class SearchTextContains(
    private val normalizedKeyword: String,
) : (SearchablePlugin) -> Boolean {
    override fun invoke(searchable: SearchablePlugin): Boolean =
        searchable.searchText.contains(normalizedKeyword)
}
