package games.my.mrgs.internal.payautotracker

import org.json.JSONObject

/**
 * A store product of a payment event.
 */
interface Product {

    fun getProductType(): ProductType

    fun toJson(): JSONObject
}
