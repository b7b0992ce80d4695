package games.my.mrgs.authentication.crm;

/**
 * CRM networks; type is the network's id on the CRM server.
 */
public enum MRGSCRMNetwork {
    TELEGRAM("telegram"),
    MY_GAMES_EMAIL("mygames_email");

    private final String type;

    MRGSCRMNetwork(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
