package fi.dallatra.ape.pricecalc;

/**
 * Thrown when the trip's named price (preset) is not in the price list.
 */
public class PresetNotFoundException extends Exception {
    static final long serialVersionUID = 1L;

    public PresetNotFoundException(String message) {
        super(message);
    }
}
