package fi.dallatra.ape;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.pricecalc.CargoBook;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.PriceList;
import fi.dallatra.ape.pricecalc.TransportInfo;
import fi.dallatra.ape.shift.ShiftStatistics;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.vehicletype.VehicleType;
import fi.dallatra.ape.vehicletype.VehicleTypeAdapter;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class MainActivity extends SQLiteSelectBaseActivity {
    private Logger log;
    ListView list;
    /**
     * This flag is cleared by every button that finishes the dialog, and by the preset dialog's
     * OK.
     */
    private boolean processingCargobook;
    private CargoBook swedishCargobook;
    private AlertDialog swedishCargobookAcceptDialog;
    private TextView swedishCargobookWorksite;

    /**
     * This builds and shows the accept dialog for one incoming cargo book. Region settings choose
     * the buttons: a plain accept, front/trailer, Swedish worksite and foreman selection, or
     * Danish combined mass. Every button leads to runTrip or a reject acknowledgement.
     */
    public void showCargobookAccept(Document doc) {
        try {

            final CargoBookManager cmgr = new CargoBookManager(AppGlobals.Database(getApplicationContext()).getDatabase(), getApplicationContext());
            final CargoBook[] books = cmgr.createFromXML(doc);

            // Only the first book parsed from the XML is shown. An empty array throws here, and
            // the catch below turns that into a log entry with no dialog.
            log.debug("Showing for: " + books[0]);

            LayoutInflater inf = getLayoutInflater();
            View vw = inf.inflate(R.layout.dialog_cargobookaccept, null);
            android.widget.Spinner s = (android.widget.Spinner) vw.findViewById(R.id.cargobook_vehicletype);

            // The vehicle type row is shown only when FactoryWaitNew is set. Otherwise the spinner
            // stays hidden and unbound.
            if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("FactoryWaitNew")) {
                vw.findViewById(R.id.cargobook_vehicletype_row).setVisibility(View.VISIBLE);
                final ArrayList<VehicleType> vtypel = VehicleType.getVehicleTypes(this);
                VehicleTypeAdapter vta = new VehicleTypeAdapter(this, R.layout.spinner_item_pricelist, vtypel);
                s.setAdapter(vta);

                s.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                        // The flag is read again here rather than captured, so the preference is
                        // written only while the setting is still on.
                        if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("FactoryWaitNew")) {
                            AppGlobals.appPrefs(getApplicationContext()).edit().putString("SelectedNamedPrice", vtypel.get(position).presetId).apply();
                        }
                    }

                    public void onNothingSelected(android.widget.AdapterView<?> parent) {

                    }
                });

                // Restoring the last type can fire onItemSelected. That rewrites
                // SelectedNamedPrice with the restored type even if the user changes nothing.
                s.setSelection(VehicleType.getLastVehicleType(vtypel, getApplicationContext()));

            }


            ((TextView) vw.findViewById(R.id.cargobookaccept_time)).setText(ApeFormat.dateTimeFormat().format(books[0].vaakausaikaleima));
            ((TextView) vw.findViewById(R.id.cargobookaccept_tilaavapiiri)).setText(books[0].tilaavapiiri);
            ((TextView) vw.findViewById(R.id.cargobookaccept_tyonumero)).setText(books[0].tyonumero + " " + books[0].tyomaaNimi);
            ((TextView) vw.findViewById(R.id.cargobookaccept_tyonjohtaja)).setText(books[0].tyonjohtajaNimi);

            // A zero or negative mass leaves the layout's default text in place.
            if (books[0].nettopainon > 0)
                ((TextView) vw.findViewById(R.id.cargobookaccept_frontmass)).setText(String.format("%d kg %s", books[0].nettopainon, books[0].massanimi));
            if (books[0].nettopainop > 0)
                ((TextView) vw.findViewById(R.id.cargobookaccept_rearmass)).setText(String.format("%d kg %s", books[0].nettopainop, books[0].massanimi));

            ((TextView) vw.findViewById(R.id.cargobookaccept_address)).setText(String.format("%s\n%s\n%s", books[0].tyo_osoite1, books[0].tyo_osoite2, books[0].tyo_postipaikka));

            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setCancelable(false);
            ab.setTitle(R.string.new_cargobook);
            ab.setView(vw);

            // The front-or-trailer choice is offered only for a book with a front mass and no rear
            // mass. Any other book gets a single accept button.
            if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("CargoBookAcceptFrontOrCombination") && books[0].nettopainon > 0 && books[0].nettopainop == 0) {
                ab.setPositiveButton(getString(R.string.trailer), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int w) {
                        log.info("[ACCEPT CARGOBOOK] " + books[0].id);
                        // On accept, the book is first marked handled locally and then
                        // acknowledged with status 1. Reject sends -2 and never marks the book
                        // handled.
                        cmgr.setCargobookHandled(books[0], getApplicationContext());
                        AppGlobals.Comm(getApplicationContext()).AckCargobook(books[0].id, books[0].tuotantokausi, 1, false);
                        // This path is only reached with a rear mass of 0, so just the front mass
                        // is split. Example: 25001 kg gives 12500 front and 12501 rear, so the odd
                        // kilogram always goes to the rear.
                        int trailertotal = books[0].nettopainon;
                        TransportInfo ti = new TransportInfo();

                        ti.massTripsTotal = ShiftStatistics.getInstance(MainActivity.this).getShiftInfo().totalMassTravels;
                        ti.waitTotal = ShiftStatistics.getInstance(MainActivity.this).getShiftInfo().totalMassWait;

                        // Split the front mass evenly between the car and the trailer
                        ti.CargoLeftFront = trailertotal / 2;
                        ti.CargoLeftRear = trailertotal - ti.CargoLeftFront;

                        // The split is written back into the book, so runTrip sees the same masses
                        // as the TransportInfo.
                        books[0].nettopainon = ti.CargoLeftFront;
                        books[0].nettopainop = ti.CargoLeftRear;

                        ti.HourworkOnly = false;
                        // isNull is true when the key is missing or holds JSON null, and then the
                        // base type falls back to 1.
                        if (!RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().isNull("ContractTravelType"))
                            ti.TravelType = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("ContractTravelType");
                        else
                            ti.TravelType = 1;

                        // Only materiaaliryhma 2, 3 and 99 add a bit: 0x20, 0x40 and 0x80. Any
                        // other group leaves the base type unchanged. Example: with no
                        // ContractTravelType and group 3, the result is 1|0x40 = 65.
                        if (books[0].materiaaliryhma == 2) {
                            ti.TravelType |= 0x20;
                        } else if (books[0].materiaaliryhma == 3) {
                            ti.TravelType |= 0x40;
                        } else if (books[0].materiaaliryhma == 99) {
                            ti.TravelType |= 0x80;
                        }
                        log.info("Resolved traveltype: " + ti.TravelType);
                        ti.VehicleType = cmgr.typifyCar(ti.CargoLeftFront, ti.CargoLeftRear);
                        runTrip(ti, books[0]);
                        // The flag is cleared only after runTrip returns. If runTrip throws, the
                        // flag stays set.
                        processingCargobook = false;
                    }
                });
                ab.setNeutralButton(getString(R.string.front), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int w) {
                        log.info("[ACCEPT CARGOBOOK] " + books[0].id);
                        cmgr.setCargobookHandled(books[0], getApplicationContext());
                        AppGlobals.Comm(getApplicationContext()).AckCargobook(books[0].id, books[0].tuotantokausi, 1, false);
                        TransportInfo ti = new TransportInfo();

                        ti.massTripsTotal = ShiftStatistics.getInstance(MainActivity.this).getShiftInfo().totalMassTravels;
                        ti.waitTotal = ShiftStatistics.getInstance(MainActivity.this).getShiftInfo().totalMassWait;

                        ti.CargoLeftFront = books[0].nettopainon;
                        ti.CargoLeftRear = books[0].nettopainop;
                        ti.HourworkOnly = false;
                        if (!RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().isNull("ContractTravelType"))
                            ti.TravelType = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("ContractTravelType");
                        else
                            ti.TravelType = 1;
                        if (books[0].materiaaliryhma == 2) {
                            ti.TravelType |= 0x20;
                        } else if (books[0].materiaaliryhma == 3) {
                            ti.TravelType |= 0x40;
                        } else if (books[0].materiaaliryhma == 99) {
                            ti.TravelType |= 0x80;
                        }

                        log.info("Resolved traveltype: " + ti.TravelType);
                        ti.VehicleType = cmgr.typifyCar(ti.CargoLeftFront, ti.CargoLeftRear);
                        runTrip(ti, books[0]);
                        processingCargobook = false;
                        // AlertDialog buttons already dismiss the dialog. This call makes the
                        // close explicit after runTrip.
                        dlg.dismiss();
                    }
                });
                ab.setNegativeButton(getString(R.string.reject), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int w) {
                        // A rejected book is not marked handled locally; only the server is told,
                        // with status -2.
                        log.info("[DECLINE CARGOBOOK] " + books[0].id);
                        processingCargobook = false;
                        AppGlobals.Comm(getApplicationContext()).AckCargobook(books[0].id, books[0].tuotantokausi, -2, false);
                    }
                });
            } else {
                ab.setPositiveButton(getString(R.string.mass_drop_accept), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int w) {
                        log.info("[ACCEPT CARGOBOOK] " + books[0].id);
                        cmgr.setCargobookHandled(books[0], getApplicationContext());
                        AppGlobals.Comm(getApplicationContext()).AckCargobook(books[0].id, books[0].tuotantokausi, 1, false);
                        TransportInfo ti = new TransportInfo();

                        ti.massTripsTotal = ShiftStatistics.getInstance(MainActivity.this).getShiftInfo().totalMassTravels;
                        ti.waitTotal = ShiftStatistics.getInstance(MainActivity.this).getShiftInfo().totalMassWait;

                        ti.CargoLeftFront = books[0].nettopainon;
                        ti.CargoLeftRear = books[0].nettopainop;
                        ti.HourworkOnly = false;
                        if (!RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().isNull("ContractTravelType"))
                            ti.TravelType = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("ContractTravelType");
                        else
                            ti.TravelType = 1;
                        if (books[0].materiaaliryhma == 2) {
                            ti.TravelType |= 0x20;
                        } else if (books[0].materiaaliryhma == 3) {
                            ti.TravelType |= 0x40;
                        } else if (books[0].materiaaliryhma == 99) {
                            ti.TravelType |= 0x80;
                        }
                        log.info("Resolved traveltype: " + ti.TravelType);

                        ti.VehicleType = cmgr.typifyCar(ti.CargoLeftFront, ti.CargoLeftRear);
                        runTrip(ti, books[0]);
                        processingCargobook = false;
                    }
                });
                ab.setNegativeButton(getString(R.string.reject), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int w) {
                        log.info("[DECLINE CARGOBOOK] " + books[0].id);
                        processingCargobook = false;
                        AppGlobals.Comm(getApplicationContext()).AckCargobook(books[0].id, books[0].tuotantokausi, -2, false);
                    }
                });
            }

            // Swedish mode builds a new builder on the same view, so every button set above is
            // discarded. The buttons added below are the only ones shown.
            if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("SwedishCargoBookAccept")) {


                TextView tvWorksite = (TextView) vw.findViewById(R.id.cargobookaccept_tyonumero);
                TextView tvForeman = (TextView) vw.findViewById(R.id.cargobookaccept_tyonjohtaja);

                Log.wtf("cargobooktest", "cb: " + books[0].toString());
                tvWorksite.setText(getString(R.string.choose));
                // The tag is cleared first, so the null check below reflects only what the
                // selection call found. A null tag marks the field red as still unchosen.
                tvWorksite.setTag(null);
                setTyonumeroIdListViewSelection(tvWorksite, books[0].tyonumeroID);
                if(tvWorksite.getTag() == null) tvWorksite.setBackgroundResource(R.color.caldroid_light_red);
                bindTyonumeroIdListView(tvWorksite, books[0].tilaavapiiri, new SQLiteSelectBaseActivity.ISQLiteSelectionListener() {
                    @Override
                    public void itemSelected(TextView caller, String key, String value) {
                        // The key must be a numeric string. This runs in a callback, outside the
                        // try around this method.
                        books[0].tyonumeroID = Integer.valueOf(key);
                        caller.setBackgroundResource(0);
                    }
                });

                tvForeman.setText(getString(R.string.choose));
                tvForeman.setTag(null);
                // A foreman is looked up only when the book names one. A blank name leaves the tag
                // null and the field red.
                if(!books[0].tyonjohtajaNimi.trim().isEmpty()) setTyonjohtajaListViewSelection(tvForeman, books[0].tyonjohtajanumero);
                if(tvForeman.getTag() == null) vw.findViewById(R.id.cargobookaccept_tyonjohtaja).setBackgroundResource(R.color.caldroid_light_red);
                bindTyonjohtajaListView((TextView) vw.findViewById(R.id.cargobookaccept_tyonjohtaja), books[0].tilaavapiiri, new SQLiteSelectBaseActivity.ISQLiteSelectionListener() {
                    @Override
                    public void itemSelected(TextView caller, String key, String value) {
                        books[0].tyonjohtajanumero = key;
                        caller.setBackgroundResource(0);
                    }
                });

                // Only now is a builder created that will be used. The earlier one was never
                // created, so vw has no parent yet and can be set again.
                ab = new AlertDialog.Builder(this);
                ab.setCancelable(false);
                ab.setTitle(R.string.new_cargobook);
                ab.setView(vw);

                if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("DanishCargoBookAccept")) {
                    ab.setPositiveButton(getString(R.string.mass_drop_accept), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int w) {
                            log.info("[ACCEPT CARGOBOOK] " + books[0].id);
                            cmgr.setCargobookHandled(books[0], getApplicationContext());
                            AppGlobals.Comm(getApplicationContext()).AckCargobook(books[0].id, books[0].tuotantokausi, 1, false);
                            TransportInfo ti = new TransportInfo();

                            ti.massTripsTotal = ShiftStatistics.getInstance(MainActivity.this).getShiftInfo().totalMassTravels;
                            ti.waitTotal = ShiftStatistics.getInstance(MainActivity.this).getShiftInfo().totalMassWait;

                            // In Danish mode everything is booked on the front and the rear is 0.
                            // Example: 12000 + 8000 gives 20000 front. The book itself keeps its
                            // original masses.
                            ti.CargoLeftFront = books[0].nettopainon + books[0].nettopainop;
                            ti.CargoLeftRear = 0;
                            ti.HourworkOnly = false;

                            ti.VehicleType = cmgr.typifyCar(ti.CargoLeftFront, ti.CargoLeftRear);

                            // This is a one-element array so the spinner and button listeners can
                            // share and change it. An empty string means no preset is chosen.
                            final String[] activePresetId = new String[] {""};

                            // A cargo book counts as raw material only when the ordering district
                            // is "85600" and the work number is "600000". In that case the travel
                            // type is forced to 1|0x40 = 65, whatever ContractTravelType or
                            // materiaaliryhma say. The trip is not run here; a second dialog runs
                            // it once a preset is picked.
                            if (books[0].tilaavapiiri.equals("85600") && books[0].tyonumero.equals("600000")) {
                                Log.wtf("cbtest", "THIS IS RAW MATERIAL");
                                log.debug("This is raw material cargobook, force traveltype");
                                ti.TravelType = 1;
                                ti.TravelType |= 0x40;

                                // The accept dialog is closed before the non-cancelable preset
                                // dialog opens. From here until OK succeeds, processingCargobook
                                // stays set, and the preset dialog is the only way forward.
                                dlg.dismiss();

                                final Dialog rawMaterialSelect = new Dialog(MainActivity.this);
                                rawMaterialSelect.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                rawMaterialSelect.setCancelable(false);
                                rawMaterialSelect.setContentView(R.layout.dialog_with_dropdown);

                                TextView dialogtext = (TextView) rawMaterialSelect.findViewById(R.id.textView23);
                                Spinner rawMatSpinner = (Spinner) rawMaterialSelect.findViewById(R.id.spinner);
                                Button oktButton = (Button) rawMaterialSelect.findViewById(R.id.button23);

                                dialogtext.setText(getString(R.string.cargobook_rawmaterial_message));



                                try {
                                    // 64 is the same value as the 0x40 bit forced on TravelType
                                    // above. If this lookup or anything below it throws, the trace
                                    // is printed and the dialog is still shown.
                                    ArrayList<PriceList.PresetEntry> pel = PriceCalculator.getInstance().PriceList().GetPresetsOrdered(64);

                                    final ArrayList<PriceList.PresetEntry> pelSelectable = new ArrayList<PriceList.PresetEntry>();
                                    final ArrayList<String> pnames = new ArrayList<String>();

                                    final TransportInfo tifinal = ti;
                                    oktButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The trip runs only after a real preset has been
                                            // picked. Until then the dialog stays open and each
                                            // press only shows the toast.
                                            if (activePresetId[0].equals("")) {
                                                Toast.makeText(MainActivity.this, R.string.ot_type_must_be_selected, Toast.LENGTH_LONG).show();
                                            }
                                            else {
                                                tifinal.SelectedNamedPrice = activePresetId[0];
                                                runTrip(tifinal, books[0]);
                                                processingCargobook = false;
                                                rawMaterialSelect.dismiss();
                                            }
                                        }
                                    });

                                    // first one is nothing, the OK button refuses it.

                                    pelSelectable.add(null);
                                    pnames.add(getString(R.string.pleaseselect));

                                    for (PriceList.PresetEntry pe : pel) {
                                        Log.wtf("MainActivity", "Found preset: " + pe.Id + " " + pe.Desc);
                                        pelSelectable.add(pe);
                                        pnames.add(pe.Desc);
                                    }

                                    rawMatSpinner.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item_black_text, pnames));
                                    rawMatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                            if (position > 0) {
                                                activePresetId[0] = pelSelectable.get(position).Id;
                                            }
                                            else {
                                                activePresetId[0] = "";
                                            }
                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> parent) {
                                            activePresetId[0] = "";
                                        }
                                    });
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }

                                rawMaterialSelect.show();
                            }
                            else
                            {
                                if (!RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().isNull("ContractTravelType"))
                                    ti.TravelType = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("ContractTravelType");
                                else
                                    ti.TravelType = 1;
                                if (books[0].materiaaliryhma == 2) {
                                    ti.TravelType |= 0x20;
                                } else if (books[0].materiaaliryhma == 3) {
                                    ti.TravelType |= 0x40;
                                } else if (books[0].materiaaliryhma == 99) {
                                    ti.TravelType |= 0x80;
                                }
                                log.info("Resolved traveltype: " + ti.TravelType);
                                runTrip(ti, books[0]);
                                processingCargobook = false;
                                dlg.dismiss();
                            }
                        }
                    });
                } else {
                    ab.setPositiveButton(getString(R.string.trailer), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int w) {
                            log.info("[ACCEPT CARGOBOOK] " + books[0].id);
                            cmgr.setCargobookHandled(books[0], getApplicationContext());
                            AppGlobals.Comm(getApplicationContext()).AckCargobook(books[0].id, books[0].tuotantokausi, 1, false);
                            // Unlike the non-Swedish trailer button, this one splits the sum of
                            // both masses. Example: 12000 + 8001 = 20001 gives 10000 front and
                            // 10001 rear.
                            int trailertotal = books[0].nettopainon + books[0].nettopainop;
                            TransportInfo ti = new TransportInfo();

                            ti.massTripsTotal = ShiftStatistics.getInstance(MainActivity.this).getShiftInfo().totalMassTravels;
                            ti.waitTotal = ShiftStatistics.getInstance(MainActivity.this).getShiftInfo().totalMassWait;

                            ti.CargoLeftFront = trailertotal / 2;
                            ti.CargoLeftRear = trailertotal - ti.CargoLeftFront;

                            books[0].nettopainon = ti.CargoLeftFront;
                            books[0].nettopainop = ti.CargoLeftRear;

                            ti.HourworkOnly = false;
                            if (!RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().isNull("ContractTravelType"))
                                ti.TravelType = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("ContractTravelType");
                            else
                                ti.TravelType = 1;

                            if (books[0].materiaaliryhma == 2) {
                                ti.TravelType |= 0x20;
                            } else if (books[0].materiaaliryhma == 3) {
                                ti.TravelType |= 0x40;
                            } else if (books[0].materiaaliryhma == 99) {
                                ti.TravelType |= 0x80;
                            }
                            log.info("Resolved traveltype: " + ti.TravelType);
                            ti.VehicleType = cmgr.typifyCar(ti.CargoLeftFront, ti.CargoLeftRear);
                            runTrip(ti, books[0]);
                            processingCargobook = false;
                        }
                    });
                    ab.setNeutralButton(getString(R.string.front), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int w) {
                            log.info("[ACCEPT CARGOBOOK] " + books[0].id);
                            cmgr.setCargobookHandled(books[0], getApplicationContext());
                            AppGlobals.Comm(getApplicationContext()).AckCargobook(books[0].id, books[0].tuotantokausi, 1, false);
                            TransportInfo ti = new TransportInfo();

                            ti.massTripsTotal = ShiftStatistics.getInstance(MainActivity.this).getShiftInfo().totalMassTravels;
                            ti.waitTotal = ShiftStatistics.getInstance(MainActivity.this).getShiftInfo().totalMassWait;

                            // The front button combines both masses onto the front. Example: 12000
                            // + 8000 gives 20000 front and 0 rear.
                            ti.CargoLeftFront = books[0].nettopainon + books[0].nettopainop;
                            ti.CargoLeftRear = 0;
                            ti.HourworkOnly = false;
                            if (!RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().isNull("ContractTravelType"))
                                ti.TravelType = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("ContractTravelType");
                            else
                                ti.TravelType = 1;
                            if (books[0].materiaaliryhma == 2) {
                                ti.TravelType |= 0x20;
                            } else if (books[0].materiaaliryhma == 3) {
                                ti.TravelType |= 0x40;
                            } else if (books[0].materiaaliryhma == 99) {
                                ti.TravelType |= 0x80;
                            }
                            log.info("Resolved traveltype: " + ti.TravelType);
                            ti.VehicleType = cmgr.typifyCar(ti.CargoLeftFront, ti.CargoLeftRear);
                            runTrip(ti, books[0]);
                            processingCargobook = false;
                            dlg.dismiss();
                        }
                    });
                }
                ab.setNegativeButton(getString(R.string.reject), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int w) {
                        log.info("[DECLINE CARGOBOOK] " + books[0].id);
                        processingCargobook = false;
                        AppGlobals.Comm(getApplicationContext()).AckCargobook(books[0].id, books[0].tuotantokausi, -2, false);
                    }
                });
            }

            // getButton returns buttons only after the dialog is shown, so the enabling logic
            // below has to follow show().
            AlertDialog ad = ab.create();
            ad.show();

            // These fields are filled for every mode, not only the Swedish one, and they point at
            // the most recently shown dialog.
            swedishCargobookAcceptDialog = ad;
            swedishCargobookWorksite = (TextView) ad.findViewById(R.id.cargobookaccept_tyonumero);
            swedishCargobook = books[0];

            if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("SwedishCargoBookAccept")) {

                final TextView worksiteTV = (TextView) vw.findViewById(R.id.cargobookaccept_tyonumero);
                final TextView foremanTV = (TextView) vw.findViewById(R.id.cargobookaccept_tyonjohtaja);
                // Accept buttons stay disabled until both worksite and foreman are selected
                if(worksiteTV.getTag() == null || foremanTV.getTag() == null){
                    // Both accept buttons start disabled. Only the text watchers below enable them
                    // again.
                    ad.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
                    ad.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    // This is called only when a worksite or foreman is still unresolved.
                    AppGlobals.Comm(getApplicationContext()).GetPatsDataUpdateCSV(true, "2000-01-01 00:00:00");
                }

                final AlertDialog diag = ad;

                ((TextView) vw.findViewById(R.id.cargobookaccept_tyonumero)).addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The buttons are enabled once both tags are set. This relies on a
                        // selection changing the field's text, and nothing disables the buttons
                        // again afterwards.
                        if (worksiteTV.getTag() != null && foremanTV.getTag() != null) {
                            diag.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
                            diag.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }
                });
                ((TextView) vw.findViewById(R.id.cargobookaccept_tyonjohtaja)).addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (worksiteTV.getTag() != null && foremanTV.getTag() != null) {
                            diag.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
                            diag.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }
                });

            }
            // The sound plays only after the dialog has actually been shown.
            ApeAndroid.playNotificationSound(getApplicationContext());

            log.debug("Showed.");
        } catch (Exception e) {
            // Any failure while building the dialog is only logged. No dialog appears, and
            // processingCargobook is left as it was.
            log.error("showCargobookAccept", e);
        }
    }
}
