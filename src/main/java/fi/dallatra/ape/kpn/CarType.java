/*
 * Lists the car types, each with a label string resource, an image resource name, a maximum load
 * count and a default cargo amount.
 */
package fi.dallatra.ape.kpn;

import fi.dallatra.ape.R;

/**
 * Car and car type definitions
 * 
 */
public enum CarType
{
		NUPPI4(R.string.front_4_axle, "nuppi4", 1, 7.5d),
		NUPPI5(R.string.front_5_axle, "nuppi5", 1, 8.5d),
		KASETTI(R.string.trailer, "kasetti", 2, 18.0d),
		NOSTURIAUTO(R.string.crane_car, "nosturiauto", 1, 0),
		VAIHTOLAVA3(R.string.demountable3, "vaihtolava3", 1, 7.5d),
		VAIHTOLAVA4(R.string.demountable4, "vaihtolava4", 1, 7.5d),
		VAIHTOLAVA5(R.string.demountable5, "vaihtolava5", 1, 8.5d),
		DUMPPERI(R.string.dumper, "dumptruck1", 1, 0),
		MUU(R.string.other, "muu_auto", 1, 0),
		PUOLIPERAVAUNU(R.string.semi_trailer, "puoliperavaunu", 1, 11.0),
		MODUULI8(R.string.module8, "moduuli8", 2, 0),
		MODUULI9(R.string.module9, "moduuli9", 2, 0);
		
		public final int displayName;
		public final String imageResource;
		/**
		 * Not final, so assigning it changes the value for every user of the constant. KASETTI,
		 * MODUULI8 and MODUULI9 allow 2; the rest allow 1.
		 */
		public int maxKuormat;
		public double defaultCargoAmount;

		CarType(int displayName, String imageResource, int maxKuormat, double defaultCargoAmount) {
			this.displayName = displayName;
			this.imageResource = imageResource;
			this.maxKuormat = maxKuormat;
			this.defaultCargoAmount = defaultCargoAmount;
		}
}
