// Test code only: the account stand-in answers unpaid; a test gives an account what was bought elsewhere.
package com.britefen.stubs

import com.google.gson.JsonObject

/** Gives an account a meeting package ("month" or "time") of so many minutes and members. */
fun AccountServer.addPackage(account: String, type: String, minutes: Int, maxMembers: Int) {
    val a = accounts[account]!!
    a.packageType = type
    a.minutes = minutes
    a.maxMembers = maxMembers
}

/** Records a paid order (invoice not applied for) on an account. */
fun AccountServer.addPaidOrder(account: String, orderSn: String, packageName: String, amount: Double) {
    val o = JsonObject()
    o.addProperty("id", accounts[account]!!.orders.size() + 1)
    o.addProperty("orderSn", orderSn)
    o.addProperty("packageName", packageName)
    o.addProperty("payableAmount", amount)
    o.addProperty("payStatus", "paid")
    o.addProperty("payTime", System.currentTimeMillis().toString())
    o.addProperty("invoiceStatus", "unapplied")
    accounts[account]!!.orders.add(o)
}
