/*
 * Holds a screen header's settings: visibility, title text and alignment, and the navigation and
 * footer flags.
 */
package com.pelrerio.platform.ui.components

data class HeaderConfig(
    val showHeader: Boolean = true,
    val title: String = "",
    val titleAlignment: HeaderTitleAlignment = HeaderTitleAlignment.Center,
    val showNavigation: Boolean = false,
    val showFooter: Boolean = false
)
