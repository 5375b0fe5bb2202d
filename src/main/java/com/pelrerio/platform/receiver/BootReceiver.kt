/*
 * Reacts to the boot-completed broadcast and to package restart or replace broadcasts by asking
 * the StepCounterManager singleton to restore the step counter service. Any other action is only
 * logged.
 */
package com.pelrerio.platform.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.pelrerio.platform.manager.StepCounterManager
import com.dortalor.basic2.utils.Debug

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Debug.printLog("###", "BootReceiver onReceive: ${intent.action}")
        when (intent.action) {
            // All four actions take the same path, and restoring goes through the manager obtained
            // with the receiver's context.
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_PACKAGE_RESTARTED,
            Intent.ACTION_PACKAGE_REPLACED -> {
                Debug.printLog("###", "📱 시스템 이벤트 감지(${intent.action}) - 걸음수 서비스 복구 시도")
                StepCounterManager.getInstance(context).restoreStepCounterService()
            }
        }
    }
}
