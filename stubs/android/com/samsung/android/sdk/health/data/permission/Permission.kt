// Stand-in for the Samsung Health data SDK (not served by any registry here): a permission is a
// data type with an access type, compared by value.
package com.samsung.android.sdk.health.data.permission

import com.samsung.android.sdk.health.data.request.DataType

enum class AccessType { READ, WRITE }

data class Permission(val dataType: DataType, val accessType: AccessType) {
    companion object {
        fun of(dataType: DataType, accessType: AccessType): Permission = Permission(dataType, accessType)
    }
}
