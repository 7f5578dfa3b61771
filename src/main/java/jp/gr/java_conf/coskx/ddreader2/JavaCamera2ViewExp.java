/*
 * Displays and delivers camera frames for an OpenCV camera view through the Camera2 API. Each
 * frame is read from a YUV ImageReader, turned into rotated portrait Mats by CameraFrame, and
 * passed to deliverAndDrawFrame on a background handler thread. connectCamera starts that thread
 * and lets initializeCamera2 pick, inspect and open a camera. It then chooses a preview size, and
 * the capture session is built once both the open device and that size exist. setAEAFArea, focus2
 * and setFps each replace the repeating request, sharing captureSession, previewSurface and the
 * stored metering area. disconnectCamera stops the thread before closing the session, device and
 * reader.
 */
package jp.gr.java_conf.coskx.ddreader2;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.ViewGroup;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * @noinspection deprecation
 */
@TargetApi(21)
@SuppressWarnings({"NullableProblems", "HardCodedStringLiteral", "StringEquality"})
public class JavaCamera2ViewExp extends org.opencv.android.CameraBridgeViewBase
{
  // Sensor active array in sensor pixel coordinates, read in calcPreviewSize2; setAEAFArea maps
  // preview rectangles into it, so a size must have been calculated before a metering area is set.
  Rect activeArraySize;
  private static final String TAG = "JavaCamera2ViewExp";
  private String cameraId;
  // Stored as (shorter, longer), the portrait order of the rotated frames; -1x-1 means nothing
  // chosen yet, and createCameraPreviewSession2 returns early while either side is negative.
  // disconnectCamera does not reset it, so it carries over to the next connection.
  private Size previewSize = new Size(-1, -1);
  private Size deviceScreenSize;
  // Shared by createCameraPreviewSession2, focus2, setFps and setAEAFArea; each of them starts
  // from a fresh TEMPLATE_PREVIEW builder, so no setting carries over from one of these calls to
  // the next through this field.
  private CaptureRequest.Builder previewRequestBuilder;
  private CameraDevice cameraDevice;                  // 現在開かれているカメラデバイスのインスタンス
  private HandlerThread backgroundThread;             // カメラ操作を実行するバックグラウンドスレッド
  private Handler backgroundHandler;                  // カメラを操作するバックグラウンドスレッドのハンドラ
  // Set only in onConfigured and cleared by connectCamera or disconnectCamera; setFps, focus2 and
  // setAEAFArea do nothing while it is null.
  private CameraCaptureSession captureSession;
  // Created in createCameraPreviewSession2; its surface, previewSurface, is the single output of
  // the session and the target of every request built in this class.
  private ImageReader imageReader;
  private Surface previewSurface;
  // Last metering area from setAEAFArea, null until one is set. meteringRectangles holds the same
  // object as the one-element array that the AE/AF region keys take, and focus2 and setFps reapply
  // it whenever it is non-null.
  private MeteringRectangle meteringRectangle;
  private MeteringRectangle [] meteringRectangles;
  private CameraCharacteristics cameraCharacteristics;
  // Filled in initializeCamera2 from the camera's AE target fps ranges; minFpsIndex and
  // maxFpsIndex index into it and are chosen by chooseFpsRanges.
  private Range<Integer>[] fpsRanges = null;
  private int minFpsIndex = 0;
  private int maxFpsIndex = 0;
  // True when the camera accepts at least one AE (or AF) metering region; requests set regions and
  // modes only for the supported control, and focus2 gives up at once without AF.
  private boolean aeSupported;
  private boolean afSupported;
  // Read and cleared on the background thread inside the image callback.
  private boolean awaitingFirstFrame = true;

  // 要求されたプレビュー領域の長辺・短辺
  private int longerSide = 0;
  private int shorterSide = 0;
  // 選択されたプレビューサイズの長辺・短辺
  private int selectedLongerSide = 0;
  private int selectedShorterSide = 0;
  // プレビューサイズ選択の目標値
  int minPreviewSide = 720;
  int maxPreviewSide = 960;
  // センサーの向きが 90 度のとき 1、それ以外は 0
  private int sensorRotation = 0;

  // Callbacks arrive on backgroundHandler, the handler given to openCamera in initializeCamera2.
  // On disconnect or error the device is closed and the field cleared, which makes
  // createCameraPreviewSession2 and setFps return early afterwards; captureSession is left as it
  // is.
  private  final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback()
  {
    // カメラが切断された場合に実行されます
    @Override
    public void onDisconnected(CameraDevice camera)
    {
      camera.close();
      cameraDevice = null;
    }

    // カメラでエラーが発生した場合に実行されます。
    @Override
    public void onError(CameraDevice camera, int error)
    {
      camera.close();
      cameraDevice = null;
    }

    // カメラが開かれた場合に実行されます。
    @Override
    public void onOpened(CameraDevice camera)
    {
      cameraDevice = camera;
      Log.i(TAG, "onOpened()");
      // Opening completes asynchronously, so the session is built here or from connectCamera, whichever has
      // all inputs first.
      createCameraPreviewSession2();
    }
  };

  // Only forwards to the OpenCV base view; all camera setup waits for connectCamera.
  public JavaCamera2ViewExp(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  // Gets onConfirm after a connection's first delivered frame and onCancel when a focus pass ends
  // or cannot run.
  private ConfirmCallback frameListener;

  private boolean sessionCreating = false;

  /**
   * プレビュー用のCameraCaptureSessionを作成します。
   */
  // カメラのプレビュー設定
  private void createCameraPreviewSession2()
  {
    // The four checks below let this method be called before everything is ready and simply
    // return; the size, device and reader dimensions it needs come from three different steps that
    // finish in no fixed order.
    int w = previewSize.getWidth();
    int h = previewSize.getHeight();

    Log.i(TAG, "createCameraPreviewSession() : " + w + "x" + h);

    // w 或は h の値が負の場合、カメラのプレビュー設定を未実施とする。
    if (w < 0 || h < 0)
    {
      Log.i(TAG, "createCameraPreviewSession: exiting caused by incorrect w h provided");
      return;
    }

    // カメラを接続していない場合、カメラのプレビュー設定を未実施とする。
    if (null == cameraDevice)
    {
      Log.i(TAG, "createCameraPreviewSession: exiting caused by camera isn't opened");
      return;
    }

    // 既にセッションがある場合、カメラのプレビュー設定を未実施とする。
    if (null != captureSession)
    {
      Log.i(TAG, "createCameraPreviewSession: exiting caused by mCaptureSession is already started");
      return;
    }

    // セレクトした w h が無効の場合、カメラのプレビュー設定を未実施とする。
    if (selectedLongerSide <= 0 || selectedShorterSide <= 0)
    {
      Log.i(TAG, "createCameraPreviewSession: exiting caused by selectedLongerSide<=0 || selectedShorterSide<=0");
      return;
    }
    // Both onOpened (on the background thread) and connectCamera call this method. The flag, taken under the
    // lock, lets only one of them build the reader and session. It is cleared only in disconnectCamera.
    synchronized (this)
    {
      if( sessionCreating )
        return;
      sessionCreating = true;
    }
    // The reader is sized longer x shorter, the unrotated camera frame, while previewSize holds
    // the rotated one. A capacity of two lets acquireLatestImage in the callback discard a stale
    // frame when processing falls behind.
    imageReader = ImageReader.newInstance(selectedLongerSide,selectedShorterSide,
        ImageFormat.YUV_420_888,
        2);
    // Kept in a field because the session, onConfigured and every later request all target this
    // same surface.
    previewSurface = imageReader.getSurface();
    imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener()
    {
      @Override
      public void onImageAvailable(ImageReader reader)
      {
        // Takes only the newest queued image; a null result means nothing new is ready, so no
        // frame is delivered.
        Image image = reader.acquireLatestImage();
        if( image == null )
          return;
        // deliverAndDrawFrame runs synchronously, so once it returns the frame's Mats can be
        // released and then the image closed, which hands its buffer back to the reader.
        CameraFrame frame = new CameraFrame(image);
        deliverAndDrawFrame(frame);
        frame.release();
        image.close();
        // onConfirm fires once per connection, because connectCamera resets this flag. frameListener must be
        // set before the first frame arrives.
        if( awaitingFirstFrame )
        {
          frameListener.onConfirm();
          awaitingFirstFrame = false;
        }
      }
    },backgroundHandler);

    // CaptureRequestに設定を追加していきます。
    try
    {
      // プレビュー設定用のリクエストを作成(Surfaceの設定を追加)
      previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
      // This builder does not start the preview: onConfigured builds its own request and later
      // methods replace this one. A CameraAccessException here is only logged and the session is
      // still requested.
      previewRequestBuilder.addTarget(previewSurface);
    }
    catch (CameraAccessException e)
    {
      Log.e(TAG, "createCameraPreviewSession", e);
    }

    // カメラのプレビュー設定を実行
    CameraCaptureSession.StateCallback callback = createCaptureSessionCallback();
    // API 28 and later use a SessionConfiguration with an executor, older levels the surface-list
    // overload; both report to the same callback, which starts the repeating preview.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      createCaptureSessionApi28(previewSurface, callback);
    else createCaptureSessionLegacy(previewSurface, callback);
  }

  // Only ranges with an upper bound of at most 30 count. maxFpsIndex takes a range whose upper
  // bound is not below the best so far and whose width is strictly larger, so a fixed range such
  // as [30,30] never wins it; minFpsIndex takes the last range with the lowest upper bound. With
  // [15,15],[7,30],[30,30],[15,30] this gives maxFpsIndex 1 ([7,30]) and minFpsIndex 0 ([15,15]).
  // An index keeps its previous value when no range qualifies.
  private void chooseFpsRanges()
  {
    int max_fps = 0;
    int max_fps_range = 0;
    int min_fps = 30;
    for (int i = 0; i < fpsRanges.length; i++)
    {
      int u = fpsRanges[i].getUpper();
      if( u>30 )
        continue;
      int l = fpsRanges[i].getLower();
// 最大FPSのうち範囲が広い方を選択
      if( max_fps<=u && max_fps_range<(u-l))
      {
        max_fps = u;
        max_fps_range = u-l;
        maxFpsIndex = i;
      }
      if( u<=min_fps)
      {
        min_fps = u;
        minFpsIndex = i;
      }
    }
  }

  // Builds the callback given to both session paths. onConfigured stores the first configured
  // session and starts a repeating preview with continuous-picture AF and AE on where supported; a
  // session that arrives after the device was cleared, or while one is already stored, is neither
  // stored nor started.
  private CameraCaptureSession.StateCallback createCaptureSessionCallback()
  {
    return new CameraCaptureSession.StateCallback()
    {
      @Override
      public void onConfigured(CameraCaptureSession session)
      {
        Log.i(TAG, "onConfigured()");
        if (cameraDevice == null)
        {
          Log.i(TAG, "createCaptureSession() : mCameraDevice == null");
          return;
        }
        else if (captureSession != null)
        {
          Log.i(TAG, "createCaptureSession is already exist");
          return;
        }// プレビュー設定のリクエストのフィールド変数への代入
        else
        {
          captureSession = session;
          if (captureSession != null)
          {
            Log.i(TAG, "onConfigured() mCaptureSession = " + captureSession.toString());
            try
            {
              // プレビューリクエストを作成
              CaptureRequest.Builder control = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
              control.addTarget(previewSurface);
              if (afSupported)
              {
                control.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
              }
              if (aeSupported)
              {
                control.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
              }
              // This request carries no AE fps range or metering region; setFps and setAEAFArea
              // later replace it with requests that do.
              captureSession.setRepeatingRequest(control.build(), null, backgroundHandler);
              Log.i(TAG, "createCaptureSession() : CameraPreviewSession has been started");
            }
            catch (Exception e)
            {
              Log.e(TAG, "createCaptureSession failed", e);
            }
          }
          else
          {
            Log.i(TAG, "createCaptureSession() : mCaptureSession == null");
          }
        }
      }

      // プレビュー設定、切り替えに失敗しました。
      @Override
      public void onConfigureFailed(CameraCaptureSession cameraCaptureSession)
      {
        // Only logged: captureSession stays null and sessionCreating stays set, so no further
        // session is attempted until disconnectCamera clears the flag.
        Log.e(TAG, "createCameraPreviewSession failed (onConfigureFailed)");
      }
    };
  }

  private void createCaptureSessionLegacy(Surface surface, CameraCaptureSession.StateCallback callback)
  {
    // キャプチャセッションをFor SDK < 28を実施
    try
    {
      // With a null handler the session callbacks use the calling thread's looper.
      List<Surface> outputs = Collections.singletonList(surface);
      cameraDevice.createCaptureSession(outputs, callback, null);
    }
    catch (CameraAccessException e)
    {
      e.printStackTrace();
    }
  }

  private void createCaptureSessionApi28(Surface surface, CameraCaptureSession.StateCallback callback)
  {
    // キャプチャセッションをFor SDK >= 28を実施
    try
    {
      List<OutputConfiguration> outputs = Collections.singletonList(new OutputConfiguration(surface));
      // A new cached thread pool is created for each session and runs its state callbacks.
      ExecutorService executor = Executors.newCachedThreadPool();
      SessionConfiguration config = new SessionConfiguration(SessionConfiguration.SESSION_REGULAR,
          outputs, executor, callback);
      cameraDevice.createCaptureSession(config);
    }
    catch (CameraAccessException e)
    {
      e.printStackTrace();
    }
  }

  // Any earlier thread is stopped first, so repeated connectCamera calls leave only one camera
  // thread.
  private void startBackgroundThread2()
  {
    Log.i(TAG, "startBackgroundThread()");
    stopBackgroundThread2();
    backgroundThread = new HandlerThread("OpenCVCameraBackground");
    backgroundThread.start();
    backgroundHandler = new Handler(backgroundThread.getLooper());
  }

  // quitSafely lets messages already due run before the looper ends, and join waits for that; if
  // the wait is interrupted, the fields keep the old thread and handler.
  private void stopBackgroundThread2()
  {
    Log.i(TAG, "stopBackgroundThread()");
    if (backgroundThread == null)
      return;
    backgroundThread.quitSafely();
    try
    {
      backgroundThread.join();
      backgroundThread = null;
      backgroundHandler = null;
    }
    catch (InterruptedException e)
    {
      Log.e(TAG, "stopBackgroundThread", e);
    }
  }

  // Picks the ImageReader size for the camera chosen by initializeCamera2 and records it both
  // landscape (selected sides) and portrait (previewSize). width and height are the view size,
  // with height taken as the longer side. Returns true only when previewSize changes; an empty
  // size list, a missing cameraId or a camera exception also give false.
  boolean calcPreviewSize2(int width,int height)
  {
    Log.i(TAG, "calcPreviewSize() : "+width+"x"+height);

    if (cameraId == null)
    {
      Log.e(TAG, "Camera isn't initialized!");
      return false;
    }
    // The view is taken as portrait: its height bounds the camera width, the longer side, and its
    // width bounds the camera height.
    longerSide = height;
    shorterSide = width;

    CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
    try
    {
      // Characteristics are fetched once per connection, by initializeCamera2 for the camera it
      // chose, and then reused here.
      if( cameraCharacteristics == null )
        cameraCharacteristics = manager.getCameraCharacteristics(cameraId);
      StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

      List<Size> sizes_list = Arrays.asList(map.getOutputSizes(ImageReader.class));
      if (sizes_list.isEmpty())
      {
        Log.e(TAG, "calcPreviewSize() sizes_list isEmpty");
        // Resetting the selected sides to 0 makes connectCamera return false for this connection.
        previewSize = new Size(-1, -1);
        selectedShorterSide = 0;
        selectedLongerSide = 0;
        return false;
      }

      org.opencv.android.JavaCamera2View.JavaCameraSizeAccessor getter = new org.opencv.android.JavaCamera2View.JavaCameraSizeAccessor(); // ImageReader
      // The view sides are the upper bounds, and maxPreviewSide x minPreviewSide, 960x720 by
      // default, is the target the sizes are scored against.
      org.opencv.core.Size size = calculateCameraFrameSize2(sizes_list, getter, longerSide, shorterSide, maxPreviewSide, minPreviewSide);
      Log.i(TAG, "calcPreviewSize() A: Selected preview size to " + (int)size.width + "x" + (int)size.height);

      selectedLongerSide = (int)size.width;
      selectedShorterSide = (int)size.height;
      Log.i(TAG, "calcPreviewSize() B: Selected preview size to " + selectedLongerSide + "x" + selectedShorterSide);

      activeArraySize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
      Log.i(TAG, "calcPreviewSize() : activeArraySize.width, activeArraySize.height = "+activeArraySize.width()+", "+activeArraySize.height());

      Log.i(TAG, "calcPreviewSize() : mPreviewSize.getWidth(),mPreviewSize.getHeight(),frameSize.width,frameSize.height = "+previewSize.getWidth() + "x" + previewSize.getHeight() + ", " +size.width+"x"+size.height);

      // previewSize is stored as (shorter, longer), matching the rotated frames. The method
      // returns true only when that value changes, and connectCamera uses this to rebuild the session. The
      // first successful call always counts as a change because the starting value is -1x-1.
      if (!(previewSize.getWidth() == selectedShorterSide &&
          previewSize.getHeight() == selectedLongerSide))
      {
        previewSize = new Size(selectedShorterSide, selectedLongerSide);
        return true;
      }
      return false;
    }
    catch (CameraAccessException e)
    {
      Log.e(TAG, "calcPreviewSize - Camera Access Exception", e);
    }
    catch (IllegalArgumentException e)
    {
      Log.e(TAG, "calcPreviewSize - Illegal Argument Exception", e);
    }
    catch (SecurityException e)
    {
      Log.e(TAG, "calcPreviewSize - Security Exception", e);
    }
    return false;
  }

  // Returns one entry of supportedSizes that fits within maxAllowedWidth x maxAllowedHeight, each
  // bound first lowered to mMaxWidth or mMaxHeight when those are set. With a positive target
  // def_w x def_h, the lowest score wins: squared distance to the target plus the square of 800 -
  // width*600/height, which is zero at 4:3. Without a target, the largest fitting size wins. If
  // none fits, the first listed size is returned; an empty list gives 0x0.
  protected org.opencv.core.Size calculateCameraFrameSize2(List<?> supportedSizes, org.opencv.android.CameraBridgeViewBase.ListItemAccessor accessor, int maxAllowedWidth, int maxAllowedHeight, int def_w,int def_h)
  {
    int calculatedWidth = 0;
    int calculatedHeight = 0;
    int best_delta = -1;
    int tmp_delta = 0;
    // -1 は上限指定なし
    if (mMaxWidth != MAX_UNSPECIFIED && mMaxWidth < maxAllowedWidth)
      maxAllowedWidth = mMaxWidth;
    if (mMaxHeight != MAX_UNSPECIFIED && mMaxHeight < maxAllowedHeight)
      maxAllowedHeight = mMaxHeight;

    for (Object size : supportedSizes)
    {
      int width = accessor.getWidth(size);
      int height = accessor.getHeight(size);

      if (width <= maxAllowedWidth && height <= maxAllowedHeight)
      {
        if( def_w > 0 && def_h > 0 )
        {
          // 目標サイズからの距離と 4:3 からの比率のずれで評価する
          int width_delta = width - def_w;
          int height_delta = height - def_h;
          // Integer example with target 960x720: 640x480 scores 102400+57600+0 = 160000, while
          // 1280x720 scores 102400+0+266² = 173156 (1280*600/720 is 1066), so the 4:3 size wins
          // although it is further from the target.
          int ratio_delta = 800 - width * 600 / height;

          tmp_delta = width_delta*width_delta + height_delta*height_delta + ratio_delta*ratio_delta;
          // Only a strictly lower score replaces the best, so on a tie the earlier size in the
          // list stays.
          if (best_delta<0 || tmp_delta < best_delta)
          {
            best_delta = tmp_delta;
            calculatedWidth = width;
            calculatedHeight = height;
          }
        }
        else
        {
          // Both sides must be at least the current best, so a size that is larger in one side but
          // smaller in the other does not replace it, and the outcome depends on list order.
          if ( width >= calculatedWidth && height >= calculatedHeight)
          {
            calculatedWidth = width;
            calculatedHeight = height;
          }
        }
      }
      Log.i(TAG, "calculateCameraFrameSize() : trying size, calcsize " + width+"x"+height + " " + calculatedWidth + "x" + calculatedHeight +",    "+ tmp_delta);
    }

    // Reached when no size fits the bounds; the first listed size is used even if it is larger
    // than the view.
    if(!(calculatedWidth != 0 && calculatedHeight != 0) && supportedSizes.size() > 0 )
    {
      Log.i(TAG, "fallback to the first frame size");
      Object size = supportedSizes.get(0);
      calculatedWidth = accessor.getWidth(size);
      calculatedHeight = accessor.getHeight(size);
    }

    return new org.opencv.core.Size(calculatedWidth, calculatedHeight);
  }

  // Runs one focus pass on the current metering area. The repeating preview is stopped and a
  // single capture tagged FOCUS_TAG is sent; its callback calls onCancel and restarts a repeating
  // preview. Without AF support the listener gets onCancel at once. Without a session or reader,
  // nothing happens and the listener is not called.
  public void focus2()
  {
    if (null == captureSession)
    {
      Log.i(TAG, "focus() :  mCaptureSession == null");
      return;
    }
    if (null == imageReader)
    {
      Log.i(TAG, "focus() :  mImageReader == null");
      return;
    }

    if (!afSupported)
    {
      frameListener.onCancel();
      return;
    }

    CameraCaptureSession.CaptureCallback autofocusCallback = new CameraCaptureSession.CaptureCallback()
    {
      @Override
      public void onCaptureCompleted(CameraCaptureSession session,
                                     CaptureRequest request,
                                     TotalCaptureResult result)
      {
        super.onCaptureCompleted(session, request, result);
        // The tag was set from the same string literal, and Java interns literals, so this
        // reference comparison matches the request built below; any other request reaching this
        // callback is ignored.
        if (request.getTag() == "FOCUS_TAG")
        {
          Log.i(TAG, "Focus Completed!!!!");
          // Runs on the background thread, before the preview is restarted.
          frameListener.onCancel();
          try
          {
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(previewSurface);
            if( meteringRectangle != null )
            {
              if (aeSupported)
              {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRectangles);
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
              }
              if (afSupported)
              {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRectangles);
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
              }
            }
            previewRequestBuilder.setTag("try");
            // This restarted preview has no AE fps range, so a range set earlier by setFps is not
            // kept; it passes no capture callback, so this callback does not run for it.
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
          }
          catch (CameraAccessException e)
          {
            Log.e(TAG, "focus", e);
          }
        }
      }

      @Override
      public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure)
      {
        super.onCaptureFailed(session, request, failure);
        // The call below passes a null result, which onCaptureCompleted only forwards to the
        // superclass; it reads nothing but the request tag.
        Log.e(TAG, "Manual AF failure: " + failure);
        // As after a completed focus capture: the listener is told and the preview restarts.
        onCaptureCompleted(session, request, null);
      }
    };

    try
    {
      // 現在のカメラプレビュー設定リクエストを停止
      Log.i(TAG, "Focus Operation started");
      // Preview stays stopped until the tagged single capture below completes or fails and the
      // callback restarts it.
      captureSession.stopRepeating();

      // The single focus request gets the same metering and mode settings as the preview restarted
      // afterwards; the FOCUS_TAG tag is what lets the callback recognise it.
      previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
      previewRequestBuilder.addTarget(previewSurface);

      if( meteringRectangle != null )
      {
        if (aeSupported)
        {
          previewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRectangles);
          previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        }
        if (afSupported)
        {
          previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRectangles);
          previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        }
      }
      previewRequestBuilder.setTag("FOCUS_TAG");

      // プレビューリクエストを開始
      captureSession.capture(previewRequestBuilder.build(), autofocusCallback, backgroundHandler);
      Log.i(TAG, "Focus Requested");
    }
    catch (CameraAccessException e)
    {
      Log.e(TAG, "focus", e);
    }
  }

  // Chooses the camera from mCameraIndex, reads its characteristics into the fields used later
  // (AE/AF support, sensorRotation, fps ranges and indices) and requests that it be opened.
  // Returns true once openCamera has been called; the device itself arrives later in onOpened.
  // Returns false when no camera exists, characteristics are missing or a camera exception is
  // thrown.
  protected boolean initializeCamera2()
  {
    Log.i(TAG, "initializeCamera()");
    // The camera may have been switched since the last connection.
    cameraCharacteristics = null;
    CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
    try
    {
      String[] camList = manager.getCameraIdList();
      if (camList.length == 0)
      {
        Log.e(TAG, "initializeCamera() camList.length == 0 Error: camera isn't detected.");
        return false;
      }
// カメラの指定がある時 (CAMERA_ID_BACK: 背面カメラ, CAMERA_ID_FRONT: 前面カメラ)
      if (mCameraIndex != CAMERA_ID_ANY)
      {
        // Takes the first camera whose lens facing matches CAMERA_ID_BACK or CAMERA_ID_FRONT.
        for (String cam : camList)
        {
          CameraCharacteristics characteristics = manager.getCameraCharacteristics(cam);
          if ((mCameraIndex == CAMERA_ID_BACK &&
              characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) ||
              (mCameraIndex == CAMERA_ID_FRONT &&
                  characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT))
          {
            cameraId = cam;
            break;
          }
        }
        // A plain index, not CAMERA_ID_BACK or CAMERA_ID_FRONT, picks its id from the list before
        // the characteristics below are read.
        if (cameraId == null && mCameraIndex < camList.length)
          cameraId = camList[mCameraIndex];
      }
// カメラの指定がない時
      else
      {
        // With no camera requested, the first id in the list is used.
        cameraId = camList[0];
        if( cameraCharacteristics == null )
          cameraCharacteristics = manager.getCameraCharacteristics(cameraId);
      }
      Log.i(TAG, "mCameraID = " + cameraId);
      {
// カメラのプロパティ設定
        if( cameraCharacteristics == null )
          cameraCharacteristics = manager.getCameraCharacteristics(cameraId);
        if( cameraCharacteristics != null )
        {
          int cameraSensorOrientation = cameraCharacteristics.get( // 270 , 90...
              CameraCharacteristics.SENSOR_ORIENTATION);
          int maxRegionsAE = cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
          int maxRegionsAF = cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
          aeSupported = (maxRegionsAE>=1);
          afSupported = (maxRegionsAF>=1);
          Log.i(TAG, "initializeCamera() A: CameraOrientation AEsupported AFsupported = " + cameraSensorOrientation + ", " + aeSupported + ", " + afSupported);

          // Only a 90-degree sensor gives 1; every other orientation, 270 included, takes the
          // other branch in the frame rotation and the metering mapping.
          if( cameraSensorOrientation == 90)
            sensorRotation=1;
          else
            sensorRotation=0;

          fpsRanges = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
          for (Range<Integer> range : fpsRanges)
          {
            Log.i(TAG, "CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES:" + range);
          }
          chooseFpsRanges(); // maxFpsIndex,minFpsIndex initialized.
        }
        else
        {
          Log.i(TAG, "characteristics is not available");
          return false;
        }
      }
      {
// カメラを開く
        if (cameraId != null)
        {
          Log.i(TAG, "initializeCamera() : Opening camera: " + cameraId);
          // The state callback is posted to backgroundHandler, so the background thread must
          // already be running; connectCamera starts it first.
          manager.openCamera(cameraId, stateCallback, backgroundHandler);
        }
        else
        {
          Log.i(TAG, "initializeCamera() : Trying to open camera with the value (" + mCameraIndex + ")");
          // Not reached: an index within the list was taken above, and with no id chosen, reading
          // the characteristics above has already ended in the catch, which returns false.
          if (mCameraIndex >= camList.length)
          {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED);
          }
          cameraId = camList[mCameraIndex];
          manager.openCamera(cameraId, stateCallback, backgroundHandler);
        }
      }
      return true;
    }
    catch (CameraAccessException e)
    {
      Log.e(TAG, "OpenCamera - Camera Access Exception", e);
    }
    catch (IllegalArgumentException e)
    {
      Log.e(TAG, "OpenCamera - Illegal Argument Exception", e);
    }
    catch (SecurityException e)
    {
      Log.e(TAG, "OpenCamera - Security Exception", e);
    }
    return false;
  }

  // Stores the size-selection target with the smaller value as minPreviewSide and the larger as
  // maxPreviewSide, so argument order does not matter: (720, 960) and (960, 720) both give 720 and
  // 960. calcPreviewSize2 reads these values, so a change takes effect on the next connectCamera.
  public void setPreviewSizeRange(int longerSide, int shorterSide)
  {
    if (longerSide < shorterSide)
    {
      minPreviewSide = longerSide;
      maxPreviewSide = shorterSide;
    }
    else
    {
      minPreviewSide = shorterSide;
      maxPreviewSide = longerSide;
    }
  }

  // Replaces the repeating preview with one using the lowest-ceiling range (forFastFind) or the
  // widest range at the highest ceiling, as chosen by chooseFpsRanges, plus the metering area if
  // one is set. Returns false only when the request was sent. True means the device, reader,
  // session or range list was missing, or a camera call failed.
  public boolean setFps(boolean forFastFind)
  {
    if (null == cameraDevice)
    {
      Log.i(TAG, "setFPS() :  mCameraDevice == null");
      return true;
    }
    if (null == imageReader)
    {
      Log.i(TAG, "setFPS() :  mImageReader == null");
      return true;
    }
    if (null == captureSession)
    {
      Log.i(TAG, "setFPS() :  mCaptureSession == null");
      return true;
    }

    if( fpsRanges == null )
    {
      Log.i(TAG, "setFPS() :  fpsRanges == null");
      return true;
    }

    try
    {
// 通常プレビュー設定のリクエスト
      previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
      previewRequestBuilder.addTarget(previewSurface);
      int i;
      if( forFastFind )
        i = minFpsIndex;
      else
        i = maxFpsIndex;
      previewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRanges[i]);
      // AE/AF modes are set only together with a metering area, so without one this request leaves
      // them to the template, unlike the request from onConfigured.
      if( meteringRectangle != null )
      {
        if (aeSupported)
        {
          previewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRectangles);
          previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        }
        if (afSupported)
        {
          previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRectangles);
          previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        }
      }
      // プレビューリクエストを開始
      captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
      Log.i(TAG, "setFPS() : set to " + i + ", " + fpsRanges[i].getLower() + ", " + fpsRanges[i].getUpper());
    }
    catch (CameraAccessException e)
    {
      Log.e(TAG, "setFPS - Camera Access Exception", e);
      return true;
    }
    catch (IllegalArgumentException e)
    {
      Log.e(TAG, "setFPS - Illegal Argument Exception", e);
      return true;
    }
    catch (SecurityException e)
    {
      Log.e(TAG, "setFPS - Security Exception", e);
      return true;
    }
    return false;
  }

  // connectCamera
  @Override
  protected boolean connectCamera(int width, int height) {
    // Called by the base view with the view size. The order matters: the thread must run before
    // initializeCamera2 opens the camera on its handler, and the size must be chosen before a
    // session can be built.
    Log.i(TAG, "connectCamera() : setCameraPreviewSize("+width+"x"+height+")");
    deviceScreenSize = new Size(width,height);
    startBackgroundThread2();
    if (!initializeCamera2()) // camera open with camera access
      return false;
    awaitingFirstFrame = true;

    try {
      // previewSize survives disconnectCamera, so reconnecting at the same view size returns false
      // here, and the session is then built only from onOpened.
      boolean previewChanged = calcPreviewSize2(width,height); // mPreviewSize 確定

      // The frame size is the portrait size of the rotated Mats from CameraFrame.
      mFrameWidth = previewSize.getWidth();
      mFrameHeight = previewSize.getHeight();

      Log.i(TAG, "connectCamera() : mFrameWidth, mFrameHeight = "+mFrameWidth+"x"+mFrameHeight);
      Log.i(TAG, "connectCamera() : longerSide, shorterSide, selectedLongerSide, selectedShorterSide = "+longerSide+"x"+shorterSide+", "+selectedLongerSide+"x"+selectedShorterSide);
      Log.i(TAG, "connectCamera() : getLayoutParams().width, getLayoutParams().height, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT = "+getLayoutParams().width+"x"+getLayoutParams().height+", "+ViewGroup.LayoutParams.MATCH_PARENT+"x"+ViewGroup.LayoutParams.MATCH_PARENT);

      if( selectedLongerSide != 0 && selectedShorterSide != 0 )
      {
        // A full-screen view scales the frame to fit both sides: a 1080x1920 view with a 960x720
        // selection gives mScale = min(1920/960, 1080/720) = 1.5. Any other layout gets 0.
        if (getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT &&
            getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT)
        {
// SurfaceViewが画面いっぱいである場合
          mScale = Math.min(((float) longerSide) / selectedLongerSide, ((float) shorterSide) / selectedShorterSide);
        }
        else
        {
// SurfaceViewが特定の場合
          mScale = 0;
        }

        Log.i(TAG, "connectCamera() : mScale = "+mScale);

        {
          // Called after mFrameWidth and mFrameHeight are set, since the base view sizes its
          // drawing cache from them.
          AllocateCache();

          if (previewChanged) {
            if (captureSession != null)
            {
              Log.i(TAG, "closing existing previewSession");
              Log.d(TAG, "closing existing previewSession");
              // Cleared here because createCameraPreviewSession2 returns early while a session is
              // stored.
              captureSession.close();
              captureSession = null;
            }
            createCameraPreviewSession2();
          }
        }
        return true;
      }
      else {
        Log.i(TAG, "exitint connectCamera caused by selectedLongerSide == 0 || selectedShorterSide == 0");
        return false;
      }
    }
    catch (RuntimeException e) {
      // Any runtime failure during this setup is rethrown wrapped, with the cause kept.
      throw new RuntimeException("Interrupted while setCameraPreviewSize.", e);
    }
  }

  // disconnectCamera
  @Override
  protected void disconnectCamera()
  {
    Log.i(TAG, "disconnectCamera() : close camera");
    try
    {
      // The camera thread ends first, so a session or request being built there does not see
      // cameraDevice cleared midway, and no image callback runs against the reader closed below.
      stopBackgroundThread2();
      // The field is cleared before the session and device are closed, so public methods called
      // meanwhile see no camera and return early.
      CameraDevice camera = cameraDevice;
      cameraDevice = null;
      if (captureSession != null)
      {
        captureSession.close();
        captureSession = null;
      }
      if (camera != null)
      {
        camera.close();
      }
    }
    finally
    {
      // Closed in finally so the reader is released even if closing the session or the device
      // throws.
      if( imageReader != null)
      {
        imageReader.close();
        imageReader = null;
      }
    }
    sessionCreating = false;
    Log.i(TAG, "disconnectCamera() : camera closed!");
  }

  // The view size last passed to connectCamera, as width x height; null before the first
  // connection.
  public Size getDevicescreensize()
  {
    return deviceScreenSize;
  }

  // mScale as set by connectCamera: the fit factor for a full-screen view, otherwise 0.
  public double getScale()
  {
    return mScale;
  }

  // Converts a rectangle in rotated preview coordinates into sensor active-array coordinates,
  // stores it as the metering area, and restarts the repeating preview with AE/AF regions for the
  // supported controls. Does nothing without a session and reader.
  public void setAEAFArea(org.opencv.core.Rect rect)
  {
    if (captureSession == null || imageReader == null)
      return;
    Log.i(TAG, "setAEAFArea() : mPreviewSize w h = "+previewSize.getWidth()+"x"+previewSize.getHeight());
    Log.i(TAG, "setAEAFArea() : activeArraySize w h = "+activeArraySize.width()+"x"+activeArraySize.height());
    Log.i(TAG, "setAEAFArea() : mRect = "+rect.x+":"+rect.y+", "+rect.width+"x"+rect.height);

    {
      // 座標系の変換式
      // プレビュー画像の座標を AE/AF 用のセンサー座標 (activeArraySize) に変換する
      {
        int l = rect.x;
        int t = rect.y;
        int r = rect.x + rect.width;
        int b = rect.y + rect.height;

        Log.i(TAG, "setAEAFArea : MeteringRectangle 0 left, top, right, bottm = " + l + "," + t + "," + r + "," + b);

        {
          final int h = activeArraySize.height();
          final int w = activeArraySize.width();
          final int h2 = previewSize.getWidth();
          final int w2 = previewSize.getHeight();

          // The preview is centred on the sensor and scaled by the smaller ratio. Example: an
          // array of 4000x3000 with a previewSize of 720x960 gives a scale of 4000/960 = 3000/720
          // ≈ 4.167, and a 100x100 rect at (310,430) maps to l,t,r,b = 1292,1792,1708,2208,
          // centred on (1500,2000) in these swapped axes.
          final double scale = Math.min( (double)w/w2, (double)h/h2);

          l = (int) ((h/2.0 - (h2/2.0-l)*scale)+0.5);
          t = (int) ((w/2.0 - (w2/2.0-t)*scale)+0.5);
          r = (int) ((h/2.0 - (h2/2.0-r)*scale)+0.5);
          b = (int) ((w/2.0 - (w2/2.0-b)*scale)+0.5);
        }

        Log.i(TAG, "setAEAFArea : MeteringRectangle 1 left, top, right, bottm = " + l + "," + t + "," + r + "," + b);
        // センサーの向きに合わせて回転する
        if( sensorRotation == 1 )
        {
          int oldRight = r;
          r = b;
          b = activeArraySize.height() - l;
          l = t;
          t = activeArraySize.height() - oldRight;
        }
        else
        {
          int oldTop = t;
          t = l;
          l = activeArraySize.width() - b;
          b = r;
          r = activeArraySize.width() - oldTop;
        }

        Log.i(TAG, "setAEAFArea : MeteringRectangle 2 l, t, r, b = " + l + "," + t + "," + r + "," + b);

        // MeteringRectangle takes x, y, width and height and rejects negative values with
        // IllegalArgumentException, so the mapped area must have its origin and size non-negative.
        // Weight is one below the maximum, and the same object fills both metering fields for
        // reuse by focus2 and setFps.
        meteringRectangles = new MeteringRectangle[]{
            meteringRectangle = new MeteringRectangle(l, t, r - l, b - t, MeteringRectangle.METERING_WEIGHT_MAX - 1)
        };

        Log.i(TAG, "setAEAFArea() : isMeteringAreaAFSupported");
        // meteringRectangle を適用するリクエストを作成
        try
        {
          previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
          previewRequestBuilder.addTarget(previewSurface);
          if (aeSupported) {
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRectangles);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
          }
          if (afSupported) {
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRectangles);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
          }

          // プレビューリクエストを開始
          captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
          Log.i(TAG, "setAEAFArea() : mCaptureSession.setRepeatingRequest");
        }
        catch (CameraAccessException e)
        {
          Log.e(TAG, "setAEAFArea", e);
        }
      }
    }
  }

  // onConfirm and the focus-completed onCancel run on the background camera thread; the onCancel
  // for a camera without AF runs on the thread that called focus2.
  public void setListener(ConfirmCallback callback)
  {
    frameListener = callback;
  }

  // Per-frame view of one camera Image: gray() gives the Y plane as gray, rgba() gives a colour
  // conversion, and both are rotated.
  private class CameraFrame implements org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame
  {
    /**
     * Owned by the image callback, which closes it right after release(), so the frame must not be
     * used after delivery.
     */
    private final Image image;
    private final Mat rgba;
    private final Mat grayMat;
    private final Mat unrotatedRgba;
    private Mat inputMat;

    public CameraFrame(Image image)
    {
      this.image = image;
      rgba = new Mat();
      grayMat = new Mat();
      unrotatedRgba = new Mat();
      inputMat = new Mat();
    }

    @Override
    public Mat gray()
    {
      // The Y plane is wrapped without copying, using its row stride, and only the rotated copy in
      // grayMat is returned; that copy stays valid after the image closes but not after release().
      Image.Plane yuvPlanes[] = image.getPlanes();
      int image_w = image.getWidth();
      int image_h = image.getHeight();
      ByteBuffer y_buffer = yuvPlanes[0].getBuffer();
      int y_rowstride = yuvPlanes[0].getRowStride();

      inputMat = new Mat(image_h, image_w, org.opencv.core.CvType.CV_8UC1, y_buffer, y_rowstride);

      // Sensor rotation 1 (90 degrees) turns clockwise and any other counter-clockwise, giving a
      // portrait Mat whose size matches previewSize.
      Core.rotate(inputMat, grayMat, sensorRotation!=1 ? Core.ROTATE_90_COUNTERCLOCKWISE : Core.ROTATE_90_CLOCKWISE);
      return grayMat;
    }

    @Override
    public Mat rgba()
    {
      Image.Plane yuvPlanes[] = image.getPlanes();
      int image_w = image.getWidth();
      int image_h = image.getHeight();
      int uv_pixelStride = yuvPlanes[1].getPixelStride();
      // A chroma pixel stride of 2 means U and V are interleaved in one semi-planar layout, so
      // each chroma plane can be read as a two-channel Mat of half width and height (320x240 for
      // 640x480) and converted without copying.
      if (uv_pixelStride==2) {
        int y_rowstride = yuvPlanes[0].getRowStride();
        ByteBuffer y_buffer = yuvPlanes[0].getBuffer();
        int u_rowstride = yuvPlanes[1].getRowStride();
        ByteBuffer u_buffer = yuvPlanes[1].getBuffer();
        int v_rowstride = yuvPlanes[2].getRowStride();
        ByteBuffer v_buffer = yuvPlanes[2].getBuffer();
        Mat inputY = new Mat(image_h,image_w,org.opencv.core.CvType.CV_8UC1,y_buffer,y_rowstride);
        Mat inputU = new Mat(image_h/2,image_w/2,org.opencv.core.CvType.CV_8UC2,u_buffer,u_rowstride);
        Mat inputV = new Mat(image_h/2,image_w/2,org.opencv.core.CvType.CV_8UC2,v_buffer,v_rowstride);
        {
          // U が V より前にあれば NV12 並び、そうでなければ NV21 並び
          if( inputV.dataAddr() - inputU.dataAddr() > 0L )
            Imgproc.cvtColorTwoPlane(inputY, inputU, unrotatedRgba, Imgproc.COLOR_YUV2RGBA_NV12);
          else
            Imgproc.cvtColorTwoPlane(inputY, inputV, unrotatedRgba, Imgproc.COLOR_YUV2RGBA_NV21);
          inputY.release();
          inputU.release();
          inputV.release();
        }
      }
      else {
// YUV420P(I420) のデータを用意する
        byte[] yuvBytes = new byte[image_w * (image_h + image_h / 2)];
        ByteBuffer y_buffer = yuvPlanes[0].getBuffer();
        ByteBuffer u_buffer = yuvPlanes[1].getBuffer();
        ByteBuffer v_buffer = yuvPlanes[2].getBuffer();
        int y_offset = 0;
        int y_rowstride = yuvPlanes[0].getRowStride();
        int y_pos = 0;
        if( y_rowstride==image_w )
        {
          y_pos = image_w*image_h;
          y_buffer.get(yuvBytes, y_offset, y_pos);
        }
        else
        {
          int y_row_offset = y_rowstride - image_w;
          for (int row = 0; row < image_h; ++row) {
            y_buffer.get(yuvBytes, y_pos, image_w);
            y_pos += image_w;
            // The padding is not skipped after the last row, whose buffer can end without padding;
            // moving the position past the limit would throw.
            if (row < image_h - 1) {
              ((Buffer) y_buffer).position(y_buffer.position() + y_row_offset);
            }
          }
        }
        int u_rowstride = yuvPlanes[1].getRowStride();
        // The V rows below are stepped with this same U padding, so this path relies on both
        // chroma planes sharing one row stride.
        int u_row_offset = u_rowstride - image_w/2;

        if (u_row_offset == 0)
        {
          int uv_size = image_h * image_w / 2 / 2;
          u_buffer.get(yuvBytes, y_pos, uv_size);
          v_buffer.get(yuvBytes, y_pos + uv_size, uv_size);
        }
        else
        {
          int uv_pos = y_pos;

          for (int row = 0; row < image_h/2; ++row) { // half length column loop
            u_buffer.get(yuvBytes, uv_pos, image_w / 2);
            uv_pos += image_w / 2;
            if (row < image_h / 2 - 1) {
              ((Buffer) u_buffer).position(u_buffer.position() + u_row_offset);
            }
          }
          for (int row = 0; row < image_h/2; ++row) { // half length column loop
            v_buffer.get(yuvBytes, uv_pos, image_w / 2);
            uv_pos += image_w / 2;
            if (row < image_h / 2 - 1) {
              ((Buffer) v_buffer).position(v_buffer.position() + u_row_offset);
            }
          }
        }
        // The packed bytes are viewed as one single-channel Mat one and a half times the image
        // height, the layout COLOR_YUV2RGBA_I420 reads.
        Mat yuv = new Mat(image_h + (image_h / 2), image_w, org.opencv.core.CvType.CV_8UC1);
        yuv.put(0, 0, yuvBytes);
        Imgproc.cvtColor(yuv, unrotatedRgba, Imgproc.COLOR_YUV2RGBA_I420, 4);
        yuv.release();
      }
      // Both paths end with the same rotation as gray(), so colour and gray frames share one
      // orientation and size.
      Core.rotate(unrotatedRgba, rgba
          , sensorRotation == 1 ? Core.ROTATE_90_CLOCKWISE : Core.ROTATE_90_COUNTERCLOCKWISE );

      return rgba;
    }

    /**
     * Frees the Mats owned by this frame; the Image is closed separately by the image callback,
     * after this call.
     */
    public void release()
    {
      rgba.release();
      grayMat.release();
      unrotatedRgba.release();
      inputMat.release();
    }
  }
}
