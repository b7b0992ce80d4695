package games.my.mrgs.internal.store.google

/**
 * The answer to getBillingConfigAsync: the result and the Play account's country code, null when
 * the call failed.
 */
internal data class BillingConfigResult(val result: BillingResult, val countryCode: String?)
