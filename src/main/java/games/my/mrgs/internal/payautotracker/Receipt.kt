package games.my.mrgs.internal.payautotracker

/**
 * The store's proof of a payment event.
 */
interface Receipt
