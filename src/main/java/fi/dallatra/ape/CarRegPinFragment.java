package fi.dallatra.ape;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

/**
 * Dialog asking for the car registration number and PIN.
 * Use the {@link CarRegPinFragment#newInstance} factory method to
 * create an instance of this fragment, and
 * {@link CarRegPinFragment#setListener} to receive the entered values.
 */
public class CarRegPinFragment extends DialogFragment {

    private String mCarReg;
    private String mCarPIN;

    private CarRegPinFragment.OnFragmentInteractionListener mListener = null;
    private String TAG = "CarRegPinFragment";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment CarRegPinFragment.
     */
    static CarRegPinFragment newInstance(String carReg, String carPIN) {
        // The values go into the arguments bundle so they survive the system recreating the
        // fragment.
        CarRegPinFragment fragment = new CarRegPinFragment();
        Bundle args = new Bundle();
        args.putString("CarReg", carReg);
        args.putString("CarPin", carPIN);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this constructor.
     */
    public CarRegPinFragment() {
        // Required empty public constructor
    }

    /**
     * The listener is kept only in this field, not in the arguments, so a recreated dialog has
     * none and OK then reports nothing.
     */
    public void setListener(CarRegPinFragment.OnFragmentInteractionListener a) {
        mListener = a;
    }

    /**
     * Receives the registration number and PIN entered in this dialog.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String regNumber, String pin);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.fragment_car_reg_pin, null);

        // Set initial car reg
        ((EditText) v.findViewById(R.id.fragCarRegPinReg)).setText(getArguments().getString("CarReg"));
        // Format the reg number when focus leaves the field
        ((EditText) v.findViewById(R.id.fragCarRegPinReg)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Normalises the registration as soon as focus leaves the field.
                if ( ! hasFocus) {
                    ((EditText) v).setText(formatRegNumber(((EditText)v).getText().toString()));
                }
            }
        });

        builder.setView(v)
                .setTitle(R.string.user_carpin_title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Reads the views through getDialog() at click time, so the values are
                        // whatever the fields hold then.
                        String strCarReg =
                                ((EditText) CarRegPinFragment.this.getDialog().findViewById(R.id.fragCarRegPinReg)).getText().toString();
                        String strPIN =
                                ((EditText) CarRegPinFragment.this.getDialog().findViewById(R.id.fragCarRegPinPIN)).getText().toString();

                        if (mListener != null)
                            mListener.onFragmentInteraction(strCarReg, strPIN);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel only dismisses the dialog, and the listener is not told.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });


        // Create the AlertDialog object and return it
        return builder.create();
    }


    /**
     * Uppercases with the default locale, so "abc-123" becomes "ABC-123", though some letters map
     * differently under some locales. A null input throws.
     */
    public static String formatRegNumber(String car_reg) {
        return car_reg.toUpperCase();
    }

}
