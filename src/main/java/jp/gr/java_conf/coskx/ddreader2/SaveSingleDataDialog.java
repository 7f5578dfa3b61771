/*
 * Shows a modal dialog with one reading (file name, time, recognized value and a preview image)
 * and collects a comment and an image-request flag for the caller to save. The caller first fills
 * the static fields through the setters and registers the static OK and cancel listeners, then
 * calls showDialog; onCreateDialog builds the view from those values. The data, comment, flag and
 * listeners are static, so every instance shares them and they persist between showings: the last
 * comment and checkbox state reappear the next time. The OK listener reads the result back through
 * getComment and isRequestImage.
 */
package jp.gr.java_conf.coskx.ddreader2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

import jp.gr.java_conf.coskx.ddreader2.trial.R;

public class SaveSingleDataDialog extends DialogFragment {
    /**
     * Static, so the checkbox state survives dismissal and is shared by all instances; it is
     * updated on each checkbox click, not only on OK.
     */
    private static boolean requestImage = false;
    private static String oneShotData;
    /**
     * Copied from the edit box only when OK is pressed; cancel leaves the previous value, which
     * onCreateDialog puts back into the box.
     */
    private static String comment = "";
    private static String fileName;
    private static String dateTime;
    /**
     * Owned here: setPreviewImage recycles the previous bitmap before making a new one, so only
     * one preview is held at a time.
     */
    private static Bitmap previewBitmap = null;
    private EditText commentEdit;
    private boolean shown = false;
    private CheckBox requestImageCheckBox;
    private static DialogInterface.OnClickListener okListener;
    private static DialogInterface.OnClickListener cancelListener;
    /**
     * The context argument is not used; each call returns a fresh instance, but the static state
     * is shared with earlier ones.
     */
    public static SaveSingleDataDialog newInstance(Context context) {
        return new SaveSingleDataDialog();
    }
    public SaveSingleDataDialog() {
        Log.i("SaveSingleDataDialog", "SaveSingleDataDialog");
        shown = false;
    }
    public static void setCancelListener(DialogInterface.OnClickListener listener) {
        cancelListener = listener;
    }
    public static void setOkListener(DialogInterface.OnClickListener listener) {
        okListener = listener;
    }
    public String getComment() {
        return comment;
    }
    public boolean isRequestImage() {
        return requestImage;
    }
    public void setFileName(String s) {
        fileName = s;
    }
    public void setOneShotData(String s) {
        oneShotData = s;
    }
    public void setDateTime(String s){
        dateTime = s;
    }
    public void setPreviewImage(Mat mat) {
        if(previewBitmap != null) previewBitmap.recycle();
        // The bitmap takes the Mat's width and height; if matToBitmap fails, the error is only
        // logged and the new, unfilled bitmap stays as the preview.
        previewBitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        try {
            Utils.matToBitmap(mat, previewBitmap);
        } catch (Exception e) {
            Log.v("MainActivity", "exception in matToBitmap");
        }
    }
    public void setRequestImage(boolean flag){
        requestImage = flag;
    }
    public void showDialog(FragmentManager manager) {
        // The shown flag stops a second show while one is pending or visible. It is cleared in onDestroyView,
        // so the dialog can be shown again afterwards.
        if(shown)return;
        shown = true;
        show(manager, "dialog_fragmentYY");
    }

    @Override
    public void onDestroyView() {
        Log.i("SaveSingleDataDialog","onDestroyView");
        super.onDestroyView();
        shown = false;
    }

    private InputMethodManager inputMethodManager;
    /**
     * On an Enter key-down the keyboard is hidden and returning true consumes the key, so the
     * comment box never receives Enter. inputMethodManager is set in onCreateDialog before any key
     * can arrive.
     */
    private View.OnKeyListener keyListener=new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // If the event is a key-down event on the "enter" button
            if ((event.getAction() == KeyEvent.ACTION_DOWN)&&(keyCode == KeyEvent.KEYCODE_ENTER)) {
                // Perform action on key press
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return true;
            }
            return false;
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog=new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_oneshot);
        // Back presses and outside touches do not close the dialog, so it ends through OK or
        // cancel and their listener runs.
        setCancelable(false);
        final Button okButton = dialog.findViewById(R.id.dialogoneshot_btnwrite);
        Button cancelButton = dialog.findViewById(R.id.dialogoneshot_btncancel);
        Resources resources = getResources();
        TextView textView=dialog.findViewById(R.id.txtfilename);
        textView.setText(resources.getString(R.string.filename)+" "+ fileName);
        textView=dialog.findViewById(R.id.txtdatetime);
        textView.setText(resources.getString(R.string.datetime)+" "+ dateTime);
        textView=dialog.findViewById(R.id.txtoneshotdata);
        // setOneShotData must be called first, since a null value would throw here. An empty
        // reading is replaced by the invalid-data text, and the replacement is written back to the
        // static field, where it stays until setOneShotData is called again.
        if(oneShotData.equals(""))oneShotData = resources.getString(R.string.invaliddata);
        textView.setText(resources.getString(R.string.oneshotdata)+" "+ oneShotData);
        requestImageCheckBox = dialog.findViewById(R.id.ID_requestImage);
        requestImageCheckBox.setChecked(requestImage);
        commentEdit=dialog.findViewById(R.id.txtcommenttowrite);
        commentEdit.setOnKeyListener(keyListener);
        commentEdit.setText(comment);
        ImageView imageView = dialog.findViewById(R.id.ID_ImageView);
        imageView.setImageBitmap(previewBitmap);
        ImageButton imageButton=dialog.findViewById(R.id.enteroperation);
        inputMethodManager =(InputMethodManager) commentEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment is stored before okListener runs, so the listener can read it with
                // getComment.
                comment = commentEdit.getText().toString();
                Log.i("SaveSingleDataDialog","before okClickListener.onClick");
                // Both listeners receive the platform Dialog and the value 1 as the which
                // argument.
                okListener.onClick(dialog,1);
                Log.i("SaveSingleDataDialog","after okClickListener.onClick");
                final Handler handler = new Handler(Looper.getMainLooper());
                // Unlike cancel, dismiss runs 100 ms after the OK listener returns, not inline.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 100);// 処理を遅らせるミリ秒指定
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelListener.onClick(dialog,1);
                dismiss();
            }
        });

        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        requestImageCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                requestImage = requestImageCheckBox.isChecked();
            }
        });

        return dialog;
    }
}
