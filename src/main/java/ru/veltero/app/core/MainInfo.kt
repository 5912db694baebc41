/*
 * Turns a server JSON object into one immutable snapshot of subscription, trial, promo, plan,
 * content, support and payment data. parse reads each section through shared field helpers and
 * builds the nested types. It then passes everything to the constructor by position. Subscription,
 * promo and payments can be null, while plans and content fall back to empty.
 */
package ru.veltero.app.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

data class MainInfo(
    val subscription: Subscription?,
    val trialAvailable: Boolean,
    val trialDays: Int,
    val promo: Promo?,
    val plans: List<Plan>,
    val content: Map<String, JsonElement>,
    val supportUnread: Int,
    val transferCode: String,
    val payments: List<Payment>?,
) {
    companion object {
        /** разбор JSON-ответа сервера в MainInfo */
        fun parse(o: JsonObject): MainInfo {
            val s = obj(o, "subscription")?.let {
                Subscription(
                    status = str(it, "status"),
                    plan = str(it, "plan"),
                    expiresAt = parseTime(it["expires_at"]),
                    autorenew = bool(it, "autorenew"),
                    active = bool(it, "active"),
                    nextPriceRub = long(it, "next_price").toInt(),
                )
            }
            // Values of zero or below fall back to three days, so 0 gives 3 and 7 stays 7.
            val trialDays = long(o, "trial_days").toInt().let { if (it > 0) it else 3 }
            // A promo is kept only when left and total are both positive, so left 0 with total 50
            // yields null.
            val promo = obj(o, "promo")?.let {
                Promo(
                    days = long(it, "days").toInt(),
                    left = long(it, "left").toInt(),
                    total = long(it, "total").toInt(),
                ).takeIf { p -> p.left > 0 && p.total > 0 }
            }
            // Elements that are not objects are skipped, and a missing or non-array field gives an
            // empty list.
            val plans = (o["plans"] as? JsonArray)?.mapNotNull { el ->
                (el as? JsonObject)?.let {
                    Plan(
                        code = str(it, "code"),
                        title = str(it, "title"),
                        days = long(it, "days").toInt(),
                        priceRub = long(it, "price_rub").toInt(),
                    )
                }
            }.orEmpty()
            val content: Map<String, JsonElement> = obj(o, "content") ?: emptyMap()
            val support = long(o, "support_unread").toInt()
            val transfer = str(o, "transfer_code")
            // Unlike plans, payments stays null when the field is not an array, so no history
            // differs from an empty one.
            val payments = (o["payments"] as? JsonArray)?.mapNotNull { en ->
                (en as? JsonObject)?.let { e ->
                    val ts = e["at"] ?: e["date"] ?: e["created_at"]
                    // The time comes from the first present key of at, date and created_at. An
                    // empty title falls back to period. An amount_rub of 0 with a price_rub of 299
                    // gives 299.
                    Payment(
                        at = parseTime(ts),
                        title = str(e, "title").ifEmpty { str(e, "period") },
                        amountRub = (long(e, "amount_rub").takeIf { it > 0 } ?: long(e, "price_rub")).toInt(),
                    )
                }
            }

            // Arguments are positional, so their order must match the constructor.
            return MainInfo(s, bool(o, "trial_available"), trialDays, promo, plans, content, support, transfer, payments)
        }
    }
}
