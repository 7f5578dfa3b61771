/*
 * A non-cancellable dialog that edits a time interval held in milliseconds and shown as seconds
 * with one decimal. The caller sets the interval and both listeners, then opens it through
 * showDialog. The positive button parses the text, stores the new interval, calls the positive
 * listener and dismisses. The negative button calls the negative listener and dismisses with the
 * interval unchanged.
 */
package jp.gr.java_conf.coskx.ddreader2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import jp.gr.java_conf.coskx.ddreader2.trial.R;

public class IntervalDialog extends DialogFragment {
    private EditText intervalEdit;
    /**
     * Milliseconds, a multiple of 100 once set from the dialog; getInterval returns it after the
     * positive listener fires.
     */
    private int interval;
    private String intervalText;
    private DialogInterface.OnClickListener positiveListener = null;
    private DialogInterface.OnClickListener negativeListener = null;
    private boolean showing = false;

    public IntervalDialog() {
        Log.i("RecIntervalDialog", "RecIntervalDialog");
        showing = false;
    }

    public static IntervalDialog newInstance(Context cxt) {
        Log.i("RecIntervalDialog", "newInstance");
        return new IntervalDialog();
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setNegativeListener(DialogInterface.OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    public void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    /**
     * The showing flag blocks a second show while one is up. onDestroyView clears it.
     */
    public void showDialog(androidx.fragment.app.FragmentManager manager) {
        if (showing) {
            return;
        }
        showing = true;
        show(manager, "dialog_fragmentXX");
    }

    @Override
    public void onDestroyView() {
        Log.i("RecIntervalDialog", "onDestroyView");
        super.onDestroyView();
        showing = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.i("RecIntervalDialog", "onCreateDialog");
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_interval);
        setCancelable(false);

        Button positiveButton = dialog.findViewById(R.id.Intervaldialogpositive_button);
        Button negativeButton = dialog.findViewById(R.id.Intervaldialognegative_button);
        intervalEdit = dialog.findViewById(R.id.editTextInterval);
        // Shows whole seconds and the tenths digit only, so 2500 ms shows "2.5" and 1250 ms shows
        // "1.2".
        intervalEdit.setText((interval / 1000) + "." + ((interval % 1000) / 100));

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intervalText = intervalEdit.getText().toString();
                if (intervalText.equals("")) {
                    return;
                }
                // The cast truncates, so "1.25" gives 1250. Text that is no number, such as a lone
                // ".", is ignored like empty input.
                int inputInterval;
                try {
                    inputInterval = (int) (Double.parseDouble(intervalText) * 1000);
                } catch (NumberFormatException e) {
                    return;
                }
                // Zero and negative input is dropped and the dialog stays open.
                if (inputInterval <= 0) {
                    return;
                }
                // Only multiples of 100 ms are accepted. Otherwise the text is cut down to tenths
                // and written back, so a second press confirms it: "1.25" gives 1250, which
                // becomes "1.2" and then 1200 on the next press.
                if (inputInterval % 100 != 0) {
                    intervalText = (inputInterval / 1000) + "." + ((inputInterval / 100) % 10);
                    intervalEdit.setText(intervalText);
                } else {
                    // Stored before the listener runs, so a listener calling getInterval sees the
                    // new value.
                    interval = inputInterval;
                    positiveListener.onClick(dialog, 1);
                    dismiss();
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons pass 1 as the which argument.
                negativeListener.onClick(dialog, 1);
                dismiss();
            }
        });
        return dialog;
    }
}
