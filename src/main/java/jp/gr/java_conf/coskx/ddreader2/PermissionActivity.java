/*
 * Base activity that gets camera and external-storage write permission and, once both are held,
 * turns on the camera views a subclass supplies through getCameraViews. Each onStart checks both
 * permissions and asks for any that are missing with request code 200, after an explanation dialog
 * when the system says a rationale should be shown. onRequestPermissionsResult then enables the
 * views on success, asks again after the explanation, or shows a quit screen when neither
 * permission can be asked for again. Before Android 6.0 both count as granted.
 */
package jp.gr.java_conf.coskx.ddreader2;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import org.opencv.android.CameraBridgeViewBase;

import java.util.ArrayList;
import java.util.List;

import jp.gr.java_conf.coskx.ddreader2.trial.R;

public class PermissionActivity extends AppCompatActivity {
    /**
     * Default is an empty list, so nothing is enabled unless a subclass overrides this.
     */
    protected List<? extends CameraBridgeViewBase> getCameraViews() {
        return new ArrayList<CameraBridgeViewBase>();
    }

    /**
     * Each view is marked as permitted before it is enabled. A null list or null entries are
     * skipped.
     */
    protected void enableCameraViews() {
        List<? extends CameraBridgeViewBase> cameraViews = getCameraViews();
        if (cameraViews == null) {
            return;
        }
        for (CameraBridgeViewBase cameraView : cameraViews) {
            if (cameraView != null) {
                cameraView.setCameraPermissionGranted();
                cameraView.enableView();
            }
        }
    }

    // requestPermissionsによる許可ダイアログ後にこのメソッドがコールされる
    // 許可結果の判定を行う
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Success needs both results granted. Every request here lists CAMERA first and
        // WRITE_EXTERNAL_STORAGE second, so index 0 and index 1 map to those.
        if (requestCode == 200
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED
        ) {
            enableCameraViews();
        } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ) {
            // 再度の許可要求ができない場合は終了案内画面を表示する
            setContentView(R.layout.needquit);
        } else {
            // At least one permission can still be asked for, so explain and request both again.
            // The answer comes back to this method, so the cycle can repeat until both are granted
            // or neither can be asked for.
            new AlertDialog.Builder(PermissionActivity.this)
                    .setTitle(R.string.permission_Title)
                    .setMessage(R.string.permission_Explanation)
                    .setPositiveButton(android.R.string.ok,
                            (DialogInterface dialog, int which) -> {
                                requestPermissions(new String[]{Manifest.permission.CAMERA
                                        , Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                            }
                    )
                    .create().show();
        }
        // Runs after the handling above on every path.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        // Both flags stay false while a request is pending, so the views are then enabled from
        // onRequestPermissionsResult instead of here.
        boolean cameraPermitted = false;
        boolean writePermitted = false;
        super.onStart();
        // Runtime permission checks exist only from API 23 (M).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // カメラアクセス許可判定
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // 許可の説明を表示すべきかのchk
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                        || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                ) {
                    // 説明ダイアログを表示してから権限の設定をユーザに依頼
                    new AlertDialog.Builder(PermissionActivity.this)
                            .setTitle(R.string.permission_Title)
                            .setMessage(R.string.permission_Explanation)
                            .setPositiveButton(android.R.string.ok,
                                    (DialogInterface dialog, int which) -> {
                                        requestPermissions(new String[]{Manifest.permission.CAMERA
                                                , Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                                    }
                            )
                            .create().show();
                } else {
                    // 単純にカメラアクセス許可を求める
                    requestPermissions(new String[]{Manifest.permission.CAMERA
                            , Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                }
            } else {
                // 既に許可済みであれば、カメラを有効にする
                cameraPermitted = true;
                writePermitted = true;
            }
        } else {
            // android 6.0 より前
            cameraPermitted = true;
            writePermitted = true;
        }
        // カメラアクセスおよびファイル書き込み両OKの場合のみカメラビューイネーブル
        if (cameraPermitted && writePermitted) {
            enableCameraViews();
        }
    }
}
