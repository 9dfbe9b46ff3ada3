// Stand-in for Zebra EMDK's EMDKResults (com.symbol.emdk): the status of an EMDK call.
package com.symbol.emdk

class EMDKResults(@JvmField val statusCode: STATUS_CODE) {

    enum class STATUS_CODE { SUCCESS }
}
