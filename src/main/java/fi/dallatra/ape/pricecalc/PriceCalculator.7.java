package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PriceCalculator
{
   private PriceList priceList;
   private float MIN_CARGO_LOAD_T;
   private float MIN_CARGO_LOAD_KASETTI_T;
   private int AXLE_COUNT;
   private int AXLE_COUNT_COMBINATION;
   public boolean reCalculate;
   private StringBuilder bd;
   
   final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");
   
   public enum PricingMethod { Unused, Time, Distance };
   
   
   
   
   
   
   
   /**
    * Builds the price for this pricing variant: hourly work with weekend and night surcharges, or
    * a fixed tonne price for mass transport. The textual breakdown is collected into bd.
    */
   private PriceBreakdown getPriceTreKTK(TransportInfo trip, PricingMethod pricingMethod, boolean isCarryPart) throws Exception
   {
      BDStart();
      PriceBreakdown pb = new PriceBreakdown();
      
      String sector = trip.Sector;
      float cargoT = (trip.CargoLeftFront + trip.CargoLeftRear) / 1000.0f;
      
      BDPrint("Väli", ((int)trip.te.lastStopKilometers) + " - " + ((int)trip.te.totalKilometers));
      BDPrint("Aika", SDF_TIME.format(trip.te.lastStopTime) + " - "  + SDF_TIME.format(trip.EndTime));
      
      BDPrint("Autotyyppi", getCTT(trip.VehicleType));
      
      Calendar cd = Calendar.getInstance();
      Calendar cd2 = Calendar.getInstance();
      cd.setTime(trip.DepartTime);
      cd2.setTime(trip.EndTime);
      
      boolean isSunday = false;
      boolean isSaturday = false;
            
      // Sunday wins over Saturday, so a trip from Saturday into Sunday gets the Sunday surcharge.
      // Only the departure and end days are checked.
      if (cd.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY || cd2.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
      {
         isSunday = true; 
      }
      else if (cd.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY || cd2.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY)
      {
         isSaturday = true; 
      }

      float hourlyRate;
      
      if (PriceHelper.HasSiirto(trip.TravelType))
      {
         hourlyRate = priceList.GetRate("WorkTimeS", sector);
      }
      else
      {
         if (trip.VehicleType == 0)
         {
            // A missing axle-specific key falls back by axle count. For example, 3 axles without
            // "WorkTime0.3" uses "WorkTime0.4".
            if (priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, sector))
            {
               hourlyRate = priceList.GetRate("WorkTime0." + AXLE_COUNT, sector);
            }
            else
            {
               if (AXLE_COUNT < 4)
               {
                  hourlyRate = priceList.GetRate("WorkTime0.4", sector);
               }
               else
               {
                  hourlyRate = priceList.GetRate("WorkTime0.5", sector);
               }
            }
         }
         else if (trip.VehicleType == 1)
         {
            hourlyRate = priceList.GetRate("WorkTime1", sector);
         }
         else
         {
            if (priceList.NamedPriceExists("WorkTime2." + AXLE_COUNT_COMBINATION, sector))
            {
               hourlyRate = priceList.GetRate("WorkTime2." + AXLE_COUNT_COMBINATION, sector);
            }
            else
            {
               // Combinations fall back the same way: fewer than 7 axles use "WorkTime2.7", and
               // the rest use "WorkTime2.9".
               if (AXLE_COUNT_COMBINATION < 7)
               {
                  hourlyRate = priceList.GetRate("WorkTime2.7", sector);
               }
               else
               {
                  hourlyRate = priceList.GetRate("WorkTime2.9", sector);
               }
            }
         }
      }
      if (isSunday)
      {
         hourlyRate *= 1.35f;
         BDPrint("Sunnuntailisä", "+35%");
      }
      else if (isSaturday)
      {
         hourlyRate *= 1.2f;
         BDPrint("Lauantailisä", "+20%");
      }

      // Flag 0x40 prices the load per tonne instead of per hour, except for the carry part.
      // Zeroing WorkHours makes the hourly price computed below zero.
      if ((trip.TravelType & 0x40) == 0x40 && !isCarryPart) // Massakuljetus
      {
         trip.WorkHours = new TimeSpan(0.0f);
         float fixedRate = priceList.GetRate(trip.SelectedNamedPrice, sector);
         
         // nightTime is in seconds, so the night surcharge needs more than one minute of night
         // driving.
         if (trip.nightTime > 60)
         {
            fixedRate *= 1.1f;
            BDPrint("Yölisä", "+10%");
         }
         if (isSunday)
         {
            fixedRate *= 1.35f;
         }
         else if (isSaturday)
         {
            fixedRate *= 1.2f;
         }
         pb.RateUnit = "€/t";
         pb.RateValue = cargoT + " t";
         pb.TonnRate = ApeMath.round2decString(fixedRate) + " €/t";
         pb.MassPart = cargoT * fixedRate;
         pb.CarryPart = 0;
         
         BDPrint("KIINTEÄ", pb.TonnRate, ApeMath.round2decString((pb.MassPart)) + " €");

         
         pb.Json.put("Au", fixedRate);
      }
      else
      {
         pb.RateUnit = "€/h";
         
         // WorkHours accumulates on the trip object, so trip time is added only on a first
         // calculation, never on a recalculation. The longer of TripTimeM and TripTimeS is used.
         if (!reCalculate) 
            trip.WorkHours = trip.WorkHours.Add(TimeSpan.FromSeconds(Math.max(trip.TripTimeM, trip.TripTimeS)));
         // Käytä mahdollisesti erilaista taksaa
         if (priceList.NamedPriceExists(trip.SelectedNamedPrice, sector) && !PriceHelper.HasSiirto(trip.TravelType))
         {
            // The named price replaces the base rate, so the weekend surcharge has to be applied
            // again here.
            hourlyRate = priceList.GetRate(trip.SelectedNamedPrice, sector);
            if (isSunday)
            {
               hourlyRate *= 1.35f;
            }
            else if (isSaturday)
            {
               hourlyRate *= 1.2f;
            }
            BDPrint("Muut kuljetukset", ApeMath.round2decString(hourlyRate) + " " + pb.RateUnit);
            pb.Json.put("Tt", hourlyRate);
         }
      }
      
      pb.WorkHourPrice = ApeMath.round2decString(hourlyRate) + " €/h";
      // For example, 2.5 h at 80 €/h gives 200 €, before any night surcharge.
      pb.HourworkPrice = (float) trip.WorkHours.TotalHours() * hourlyRate;
      
      // Yölisä
      if (trip.nightTime > 60 && !PriceHelper.IsPettuajo(trip.TravelType)) // Lisänä 10% yöajalta
      {
         // For example, at 80 €/h with 7200 s of night time this gives 8 €/h × 2 h = 16 € on top.
         float nightSurchargePrice = hourlyRate * 0.10f;
         float surchargeTotalPrice = nightSurchargePrice * (trip.nightTime / 3600);

         BDPrint("Yölisä +10%", ApeMath.round2decString(surchargeTotalPrice) + " €");
         BDPrint("Yökesto", TimeSpan.FromSeconds(trip.nightTime));
         BDPrint("Yötaksa", ApeMath.round2decString(nightSurchargePrice) + " €/h");
         
         pb.HourworkPrice += surchargeTotalPrice;
      }
      
      if (pb.HourworkPrice > 0)
      {
         BDPrint("TT", ApeMath.round2decString(pb.HourworkPrice) + " €");
         BDPrint("Kesto", trip.WorkHours.Hours() + "h" + trip.WorkHours.Minutes() + "min");
         BDPrint("Taksa", pb.WorkHourPrice);
         // When there is an hourly price, this overwrites any "Tt" written earlier with the final
         // rate.
         pb.Json.put("Tt", hourlyRate);
      }

      pb.FullBreakdown = bd.toString();
      
      return pb;
   }
   
   /**
    * Builds the price for the tonne, kilometre, relocation and hourly variants, plus waiting and
    * secondary work hours. The breakdown text goes into FullBreakdown.
    */
   private PriceBreakdown getPriceTre(TransportInfo trip, PricingMethod priceType, boolean isRelocation) throws Exception
   {
      BDStart();
      PriceBreakdown pb = new PriceBreakdown();
      
      String sector = trip.Sector;
      float cargoT = (trip.CargoLeftFront + trip.CargoLeftRear) / 1000.0f;
      
      BDPrint("Väli", ((int)trip.te.lastStopKilometers) + " - " + ((int)trip.te.totalKilometers));
      BDPrint("Aika", SDF_TIME.format(trip.te.lastStopTime) + " - " + SDF_TIME.format(trip.EndTime));
      
      BDPrint("Autotyyppi", getCTT(trip.VehicleType));
      BDPrint("Akselit", AXLE_COUNT);
      // The guaranteed minimum load applies only above 0.1 t, so an empty trip keeps its zero mass
      // part. With a 12 t minimum, an 8 t load is billed as 12 t.
      if (cargoT > 0.1f)
      {
         BDPrint("Kuorma", ApeMath.round2decString(cargoT) + " t");
         if (trip.VehicleType == 2)
         {
            // Vehicle type 2 uses the kasetti minimum, and all other types use the general one.
            cargoT = Math.max(MIN_CARGO_LOAD_KASETTI_T, cargoT);
            BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_KASETTI_T) + " t");
         }
         else
         {
             cargoT = Math.max(MIN_CARGO_LOAD_T, cargoT);
             BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_T) + " t");
         }
      }
                  
      float hourlyPriceVehicle = priceList.GetTimeRate("WaitTime", trip.VehicleType, sector);
      float hourlyPriceTrip = priceList.GetTimeRate("WorkTime", trip.VehicleType, sector);
      // Jos hinta on määritetty erikseen akselimäärän mukaan, käytetään sitä.
      
      if (trip.VehicleType == 0)
      {
         String key = "WorkTime0." + AXLE_COUNT;
         // An axle-specific rate overrides the time rate only when such a named price exists for
         // the sector.
         if (priceList.NamedPriceExists(key, sector))
         {
            hourlyPriceTrip = priceList.GetRate(key, sector);
         }
      }
      
      // The flags are tested in priority order: 0x80 hourly work before 0x40 fixed tonne price
      // before relocation types.
      if ((trip.TravelType & 0x80) == 0x80) // Työtunti
      {
         pb.RateUnit = "€/h";

         if (!reCalculate) 
            trip.WorkHours = trip.WorkHours.Add(TimeSpan.FromSeconds(trip.TripTimeM));
         // Käytä mahdollisesti erilaista taksaa
         if (priceList.NamedPriceExists(trip.SelectedNamedPrice, sector))
         {
            hourlyPriceTrip = priceList.GetRate(trip.SelectedNamedPrice, sector);
            BDPrint("Muut kuljetukset", ApeMath.round2decString(hourlyPriceTrip) + " " + pb.RateUnit);

            pb.Json.put("Tt", hourlyPriceTrip);
         }
      }
      else if ((trip.TravelType & 0x40) == 0x40)
      {
         float rateKiinte = priceList.GetRate(trip.SelectedNamedPrice, sector);
         pb.RateUnit = "€/t";
         pb.RateValue = cargoT + " t";
         pb.TonnRate =  ApeMath.round2decString(rateKiinte) + " €/t";
         pb.MassPart = cargoT * rateKiinte;
         pb.CarryPart = 0;
         
         BDPrint("KIINTEÄ", pb.TonnRate, ApeMath.round2decString((pb.MassPart)) + " €");

         
         pb.Json.put("Au", rateKiinte);
      }
      else if (PriceHelper.IsSiirtoType1(trip.TravelType) || PriceHelper.IsSiirtoType2(trip.TravelType)) // Siirtoajo
      {
         String carryTripTypeText = "";
         
         float carryTypePrice = 0;
         float carryTripPricePerKm = 0;
         
         float totalCarryDistance = 0;
         
         // Outside a relocation, both carry prices and the distance stay 0, so the distance-based
         // carry part is 0.
         if (isRelocation)
         {
            if (PriceHelper.IsSiirtoType1(trip.TravelType))
            {
               carryTypePrice = priceList.GetRate("Siirto2Lavetti", sector);
               carryTripPricePerKm = priceList.GetRate("SiirtoKmLavetti", sector);
               carryTripTypeText = "Lavetti";
            }
            else
            {
               carryTypePrice = priceList.GetRate("Siirto2Lava", sector);
               carryTripPricePerKm = priceList.GetRate("SiirtoKmLavaLavet", sector);
               carryTripTypeText = "Vaihtolava+Lavetti";
            }
            
            totalCarryDistance = trip.te.tripKmKoneetOn;
         }
         
         if (!trip.CarryTripIsTimeBased)
         {
            if (isRelocation)
            {
               int stopPudotuksia = trip.te.totalKonePudotukset - trip.te.lastStopKonePudotukset;
               // The one-off price is charged only when every loaded machine has been dropped and
               // at least one drop happened since the last stop. Otherwise only kilometres are
               // billed.
               if (trip.te.totalKonePudotukset == trip.te.totalKoneLastaukset && stopPudotuksia > 0)
               {
                  BDPrint("Kaikki purettu", stopPudotuksia + " kpl");
                  pb.RateUnit = "€/krt";
              }
               else
               {
                  pb.RateUnit = "€/km";
                  carryTypePrice = 0;
               }
            }
            else
            {
               carryTypePrice = 0;
            }
            
            pb.RateValue = ApeMath.round1decString(totalCarryDistance) + " km";
            pb.CarryPart = (totalCarryDistance * carryTripPricePerKm) + carryTypePrice;
            
            if (pb.CarryPart > 0)
            {
               BDPrint("SIIRTO", ApeMath.round2decString(pb.CarryPart) + " €");
               BDPrint("Tyyppi", carryTripTypeText);
               if (carryTripPricePerKm > 0)
               {
                  BDPrint("Matka", pb.RateValue);
                  BDPrint("Taksa", ApeMath.round2decString(carryTripPricePerKm) + " €/km");
               }
               BDPrint("Kertahinta", ApeMath.round2decString(carryTypePrice) + " €");
            }
            
            // These rates are stored in the JSON even when they are zero.
            pb.Json.put("KsKrt", carryTypePrice);
            pb.Json.put("Kskm", carryTripPricePerKm);
         }
         else if (trip.CarryTripIsTimeBased)
         {
            pb.RateUnit = "€/h";
            float rate90052 = priceList.GetRate("SiirtoTuntiLavetti", sector);
            TimeSpan lavettiTime = TimeSpan.FromSeconds(trip.te.tripTimeKoneetOn);
            pb.CarryPart = (float)lavettiTime.TotalHours() * rate90052;
            
            pb.Json.put("Kstt", rate90052);
            BDPrint("SIIRTO TUNTITYÖNÄ", ApeMath.round2decString(pb.CarryPart) + " €");
            BDPrint("Taksa", ApeMath.round2decString(rate90052) + " €/h");
            BDPrint("Aika", PriceHelper.HHMM(lavettiTime));
         }
         
         if (!isRelocation && !trip.HourworkOnly)
         {
            // The distance is truncated to whole kilometres before the rate lookup, so 12.9 km is
            // priced as 12 km.
            int totalDistance = (int)trip.Distance;
            float rateKilometer = priceList.GetKmRate(totalDistance, trip.VehicleType, sector);
            pb.MassPart = cargoT * rateKilometer;
            pb.TonnRate = ApeMath.round2decString(rateKilometer) + " €/t";
            BDPrint("AU", ApeMath.round2decString(pb.MassPart) + " €");
            BDPrint("Matka", totalDistance + " km");
            BDPrint("Taksa", pb.TonnRate);
            pb.Json.put("Au", rateKilometer);
         }
                        
      }
      else
      {
         int totalDistance = (int)trip.Distance;
         if (!trip.HourworkOnly)
         {
            // Murske?
            float rateKilometer = 0;
            String tyyppi = "AU";
            if ((trip.TravelType & 0x20) != 0)
            {
               tyyppi = "MURSKE";
               // Crushed stone (flag 0x20) takes its kilometre rate from the "MU" sector instead
               // of the trip's sector.
               rateKilometer = priceList.GetKmRate(totalDistance, trip.VehicleType, "MU");
            }
            else
            {
               rateKilometer = priceList.GetKmRate(totalDistance, trip.VehicleType, sector);
            }
            pb.RateUnit = "€/km";
            pb.RateValue = totalDistance + " km";
            pb.MassPart = cargoT * rateKilometer;
            pb.TonnRate = ApeMath.round2decString(rateKilometer) + " €/t";
            pb.CarryPart = 0; // Nolla siirtohinta, saman hinnan sisä

            if (pb.MassPart > 0)
            {
               BDPrint(tyyppi, ApeMath.round2decString(pb.MassPart) + " €");
               BDPrint("Matka", totalDistance + " km");
               BDPrint("Taksa", pb.TonnRate);
            }
            
            pb.Json.put("Au", rateKilometer);
         }
         else
         {
            pb.RateUnit = "€/h";
            pb.RateValue = "TT"; // Todellinen tunti
         }
      }
      
      
      // A relocation bills no waiting time or work hours of its own.
      if (!isRelocation)
      {
         pb.WaitHourPrice = ApeMath.round2decString(hourlyPriceVehicle) + " €/h";
         pb.WorkHourPrice = ApeMath.round2decString(hourlyPriceTrip) + " €/h";

         pb.WaitingPrice = (float)trip.WaitHours.TotalHours() * hourlyPriceVehicle;
         pb.HourworkPrice = (float) trip.WorkHours.TotalHours() * hourlyPriceTrip;

         if (pb.WaitingPrice > 0)
         {
            BDPrint("ODOTUS", ApeMath.round2decString(pb.WaitingPrice) + " €");
            BDPrint("Kesto", trip.WaitHours.Hours() + "h" + trip.WaitHours.Minutes() + "min");
            BDPrint("Taksa", pb.WaitHourPrice);
            pb.Json.put("Od", hourlyPriceVehicle);
         }
         if (pb.HourworkPrice > 0)
         {
            BDPrint("TT", ApeMath.round2decString(pb.HourworkPrice) + " €");
            BDPrint("Kesto", trip.WorkHours.Hours() + "h" + trip.WorkHours.Minutes() + "min");
            BDPrint("Taksa", pb.WorkHourPrice);
            pb.Json.put("Tt", hourlyPriceTrip);
         }
      }

      // Secondary work hours are priced at the vehicle type 2 work rate once they exceed 59 s.
      // They are added to HourworkPrice and overwrite WorkHourPrice and the "Tt" rate.
      if (trip.WorkHours_secondary.TotalSeconds() > 59) // KSTT
      {
         hourlyPriceTrip = priceList.GetTimeRate("WorkTime", 2, sector);
         
         pb.WorkHourPrice = ApeMath.round2decString(hourlyPriceTrip) + " €/h";
         float price = (float)trip.WorkHours_secondary.TotalHours() * hourlyPriceTrip;
         
         BDPrint("KSTT", ApeMath.round2decString(price) + " €");
         BDPrint("Kesto", trip.WorkHours_secondary.Hours() + "h" + trip.WorkHours_secondary.Minutes() + "min");
         BDPrint("Taksa", pb.WorkHourPrice);
         
         pb.HourworkPrice += price;
         pb.Json.put("Tt", hourlyPriceTrip);
      }
      
      BDPrint("--------------", "");
      // The total is printed last, after every price part has been set.
      BDPrint("YHTEENSÄ", pb.TotalPrice());

      pb.FullBreakdown = bd.toString();
      BDStart();

      return pb;
   }

}
