/*
 * Chooses where HeaderBar places and aligns its title text.
 */
package com.pelrerio.platform.ui.components

enum class HeaderTitleAlignment {
    Start,
    Center,
}
