/*
 * Builds a full-screen shell where the content fills a background-coloured box and an optional
 * header and footer are overlaid on it. Each bar shows only when both its HeaderConfig flag and
 * its per-call visibility flag are true.
 */
package com.pelrerio.platform.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun BaseLayout(
    headerConfig: HeaderConfig,
    headerTitle: String,
    headerVisible: Boolean,
    footerVisible: Boolean,
    backgroundColor: Color,
    selectedIndex: Int,
    headerActions: @Composable RowScope.() -> Unit = {},
    onItemSelected: (Int) -> Unit = {},
    onBack: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor)
    ) {
        // Content is declared first, so the header and footer drawn later appear above it; it gets
        // no padding and can sit beneath them.
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            content()
        }

        if (headerConfig.showHeader && headerVisible) {
            Box(modifier = Modifier.align(Alignment.TopCenter)) {
                // An empty headerTitle falls back to headerConfig.title, so "" shows the config
                // title.
                HeaderBar(
                    title = if (headerTitle.isEmpty()) headerConfig.title else headerTitle,
                    actions = headerActions,
                    onBackClick = onBack,
                    titleAlignment = headerConfig.titleAlignment
                )
            }
        }

        if (headerConfig.showFooter && footerVisible) {
            Box(modifier = Modifier.align(Alignment.BottomCenter)) {
                // selectedIndex is passed through unchecked, and taps go to onItemSelected.
                FooterNavigation(
                    selector = selectedIndex,
                    onTabSelected = onItemSelected
                )
            }
        }
    }
}
