package fi.dallatra.ape.tds;

public class Poi {
	public final int id;
	public final String 	name;		//POI name
	public final Coordinate center;		//POI location
	public final float		radius;		//radius of the POI area in meters
	/**
	 * Only mutable field; setRangeTo writes it when a POI test matches.
	 */
	public float 	resultRange;			//helper var to hold range to poi when testing 
	public final int 		regionNumber;	//region (district) number
	
	public Poi(int id, String name, float lat, float lon, float radius, int regionNumber) {
		this.id = id;
		this.name = name;
		center = new Coordinate(lat, lon);
		this.radius = radius;
		this.resultRange = 0;
		this.regionNumber = regionNumber;
	}
	
	/**
	 * Same plain difference as rangeTo, compared against the radius scaled by 0.001, e.g. 200
	 * becomes 0.2.
	 */
	public boolean isInPoi(Coordinate driversLocation) {
        float latdist = (float)(center.N - driversLocation.N);
        float londist = (float)(center.E - driversLocation.E);
        double distanceMeters = Math.sqrt(latdist * latdist + londist * londist);
        
        return distanceMeters < (radius * 0.001f);
	}
	
	/**
	 * Calculates horizontal range from driver's position to POI center
	 * @param driversLocation
	 * @return 2D distance from POI center to given position
	 */
	public float rangeTo(Coordinate driversLocation) {
		// The difference is taken on raw N and E values with no projection, and cast to float
		// before squaring.
		float latdist = (float)(center.N - driversLocation.N);
        float londist = (float)(center.E - driversLocation.E);
        return (float)Math.sqrt(latdist * latdist + londist * londist);
	}
	
	/**
	 * Returns this so runPoiTest can record the range and return the match in one expression.
	 */
	public Poi setRangeTo(float resultRange) {
		this.resultRange = resultRange;
		return this;
	}

	@Override
	public String toString() {
		return name + "{" + id + ", " + center.N + ", " + center.E + ", " + radius + "m}";
	}
}
