package games.my.mrgs.billing;

public final class MRGSBillingEntities
{
    private MRGSBillingEntities()
    {

    }

    public static class MRGSBankPurchaseRequest
    {
    }

    public static class MRGSBankProductsRequest
    {
    }

    public static class MRGSBankTransaction
    {
    }
}
