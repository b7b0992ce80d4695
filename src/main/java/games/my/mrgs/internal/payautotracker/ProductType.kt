/*
 * Two product kinds, returned by Product.getProductType.
 */
package games.my.mrgs.internal.payautotracker

enum class ProductType {
    INAPP,
    SUBS
}
