/*
 * Marks a request as tied to one health data type, exposed as dataType.
 */
package com.samsung.android.sdk.health.data.request

interface AssociateTypes {
    val dataType: DataType
}
