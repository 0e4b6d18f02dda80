package fi.dallatra.ape.tds;

/**
 * Listener kept by TDS.setTdsAreaListener; TDS calls nothing on it.
 */
public interface IAreaListener {
}
