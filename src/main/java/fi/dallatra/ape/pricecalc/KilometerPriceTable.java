package fi.dallatra.ape.pricecalc;

import java.util.Map;
import java.util.TreeMap;

/**
 * Prices by km bracket: a row keyed k holds the price from k km up to the next key. A distance
 * past the last key takes the last bracket's price.
 */
public class KilometerPriceTable {
    private TreeMap<Integer, Float> prices = new TreeMap<Integer, Float>();

    public void AddPrice(int km, float price) {
        prices.put(km, price);
    }

    // A distance below the first key takes the first bracket's price.
    public float GetPrice(int km) {
        Map.Entry<Integer, Float> e = prices.floorEntry(km);
        if (e == null) e = prices.firstEntry();
        return e.getValue();
    }

    public String PrintKeys() {
        return prices.keySet().toString();
    }
}
