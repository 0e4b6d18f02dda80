package fi.dallatra.ape.kpn;

/**
 * One row of kpn_pricelist: the id that loads its prices, and the name and description shown to
 * the user.
 */
public class PriceListKPN {

    public int id;
    public String name;
    public String desc;

    public PriceListKPN(int id, String name, String desc) {
        this.id = id;
        this.name = name;
        this.desc = desc;
    }

    // PriceListAdapter shows this.
    @Override
    public String toString() {
        return name;
    }
}
