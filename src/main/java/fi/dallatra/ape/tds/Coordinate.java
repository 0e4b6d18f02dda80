package fi.dallatra.ape.tds;

/**
 * A WGS84 position as northing N and easting E in kilometres on a flat grid, so that plain
 * differences of N and E give distances in km. The grid is a transverse Mercator projection of a
 * sphere about the 27th meridian east (as in ETRS-TM35FIN); across the Nordic countries its scale
 * stays within 1.5 % of true, which is plenty for a station area of a few hundred metres.
 */
public class Coordinate {
	private static final double EARTH_RADIUS_KM = 6371.0;
	private static final double CENTRAL_MERIDIAN = 27.0;

	public final double N;	// km north of the equator along the central meridian
	public final double E;	// km east of the central meridian

	public Coordinate(double lat, double lon) {
		double phi = Math.toRadians(lat);
		double dLambda = Math.toRadians(lon - CENTRAL_MERIDIAN);
		double b = Math.cos(phi) * Math.sin(dLambda);
		N = EARTH_RADIUS_KM * Math.atan2(Math.tan(phi), Math.cos(dLambda));
		E = EARTH_RADIUS_KM * 0.5 * Math.log((1 + b) / (1 - b));
	}
}
