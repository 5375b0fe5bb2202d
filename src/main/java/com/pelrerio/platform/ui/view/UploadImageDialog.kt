/*
 * Shows a modal dialog with three full-width tappable rows that hand control back to the caller:
 * one for picking from the gallery, one for taking a photo, and one for cancelling. The dialog
 * keeps no state and never hides itself, so the caller must drop it from composition, including
 * after either selection callback runs.
 */
package com.pelrerio.platform.ui.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

@Composable
fun UploadImageDialog(
    onDismiss: () -> Unit,
    onSelectGallery: () -> Unit,
    onTakePhoto: () -> Unit
) {
    // The default dialog properties raise onDismissRequest on back press or an outside tap, so
    // those share onDismiss with the cancel row.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .background(Color.DarkGray, RoundedCornerShape(12.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Because clickable comes before padding, the vertical padding counts as part of the
            // touch target across the full width.
            Text(
                text = "이미지 불러오기",
                modifier = Modifier.fillMaxWidth()
                    .clickable { onSelectGallery() }
                    .padding(vertical = 12.dp),
                color = Color.White
            )

            Divider(color = Color.Gray)

            Text(
                text = "사진 촬영",
                modifier = Modifier.fillMaxWidth()
                    .clickable { onTakePhoto() }
                    .padding(vertical = 12.dp),
                color = Color.White
            )

            Divider(color = Color.Gray)

            // Cancel simply reuses onDismiss and does nothing else.
            Text(
                text = "취소",
                modifier = Modifier.fillMaxWidth()
                    .clickable { onDismiss() }
                    .padding(vertical = 12.dp),
                color = Color.White
            )
        }
    }
}
