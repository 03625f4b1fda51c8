/*
 * Wraps an android.hardware.Camera so that it can be opened, configured, previewed and used to
 * take pictures. open() picks a camera and reads its supported parameters, which turns the
 * requested preview size, frame rate, picture size, preview format and focus mode into supported
 * values, then sizes one preview buffer from the adjusted preview size. startPreview() applies
 * those values, the surface texture and the display orientation, registers this object as the
 * buffered preview callback and starts the preview. Each frame goes to the PreviewFrameCallBacker
 * and the buffer is handed back to the camera. takePicture() decodes the JPEG, writes it to the
 * given file, restarts the preview and notifies the listener.
 */
package com.obvilix.robot.video.av;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;

import com.obvilix.robot.video.comm.log;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 封装Android Camera：打开、配置参数、预览、回调预览帧数据及拍照。
 */
public class CameraDevice implements PreviewCallback {
    private static final String TAG = "CameraDevice";

    /**
     * Target passed to setPreviewTexture in setCameraParams(); null until setSurfaceTexture() is
     * called, so that call must come before startPreview().
     */
    private SurfaceTexture mSurfaceTexture;

    /**
     * 相机摄像头
     */
    private Camera mCamera;

    /**
     * 相机摄像头ID
     */
    private int mCameraId = 0;

    /**
     * Set by startPreview() and by the JPEG callback after it restarts the preview, cleared by
     * close() and by any stopPreview(); takePicture() does nothing while it is false.
     */
    private boolean mIsPreviewing;

    /**
     * 相机旋转角度
     */
    private int mCameraDisplayOrientation = 0;

    /**
     * Requested preview size until open(), which replaces it with the size chosen by
     * CameraUtils.getOptimalSize, so the getters report the adjusted size once a camera is open.
     */
    private int mVideoWidth = 640;
    private int mVideoHeight = 480;
    /**
     * open() replaces this with the largest supported rate not above it, e.g. supported {30, 24,
     * 15, 10} and a request of 20 give 15.
     */
    private int mFrameRate = 15;
    /**
     * Requested picture size, adjusted by open() in the same way as the preview size.
     */
    private int mPictureWidth = 2048;
    private int mPictureHeight = 1536;
    /**
     * The only preview buffer; it is reallocated on every open() and queued again after each
     * frame.
     */
    private byte[] mVideoBuffer;
    private PreviewFrameCallBacker mPreviewFrameCallBacker;

    private boolean mAutoSetCameraDisplayRotation = true;

    /**
     * Replaced in open() by the first supported format when NV21 is not supported.
     */
    private Integer mPreviewFormat = ImageFormat.NV21;
    private String mFocusMode = Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
    /**
     * Set by takePicture() and read later by the JPEG callback, both as the output path and as the
     * value passed to the listener.
     */
    private String mTakePictureFileName;
    private TakePictureListener mTakePictureListener;

    public CameraDevice() {
        // With no camera this gives -1, which open() then rejects through its range check.
        mCameraId = Camera.getNumberOfCameras() - 1;// 默认使用编号最大的相机
    }

    public void open() {
        open(mCameraId);// 使用上一次的相机ID
    }

    /**
     * Returns without opening anything, leaving mCamera as it was, when there is no camera or the
     * ID is out of range; a valid ID is stored so that getInfo(), switchCamera() and
     * setCameraDisplayRotation() refer to the camera actually opened.
     */
    public void open(int cameraId) {
        log.d(TAG, "open()");

        int cameraCount = Camera.getNumberOfCameras();
        log.d(TAG, "Camera count: " + cameraCount);

        if (cameraCount <= 0) {// 未找到相机
            log.e(TAG, "Not found camera !");
            return;
        }
        if (cameraId < 0 || cameraId >= cameraCount) {// cameraId错误
            log.e(TAG, "cameraId error, cameraId: " + cameraId);
            return;
        }
        if (mCameraId != cameraId) {
            mCameraId = cameraId;
        }
        mCamera = Camera.open(mCameraId);
        log.d(TAG, "cameraId: " + mCameraId);

        // The buffer below is sized only after this call, so with 640x480 it holds 640 * 480 * 3 /
        // 2 = 460800 bytes.
        getCameraParams();// 根据相机支持的参数调整尺寸、帧率、预览格式及对焦模式
        // Sized only after getCameraParams(), so it matches the adjusted preview size at 12 bits
        // per pixel.
        mVideoBuffer = new byte[mVideoWidth * mVideoHeight * 3 / 2]; // 创建用于存储图像数据的字节数组,大小为每个像素所占的位数乘以宽乘以高除以8
    }

    public void close() {
        log.d(TAG, "close");

        // Does nothing when no camera is open; after a release, open() must run again before
        // startPreview() can do anything.
        if (mCamera != null) {
            //关闭预览并释放资源
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mIsPreviewing = false;

            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Steps through camera IDs upward and wraps to 0: with two cameras, ID 1 becomes 0; with one
     * camera, 0 stays 0, so nothing is reopened.
     */
    public void switchCamera() {
        log.d(TAG, "switchCamera()");
        int cameraCount = Camera.getNumberOfCameras();
        int cameraId;
        if (mCameraId >= cameraCount - 1) {
            cameraId = 0;
        } else {
            cameraId = mCameraId + 1;
        }

        if (cameraId != mCameraId) {
            close();
            open(cameraId);
            startPreview();
        }
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * Takes effect only at the next open(), where it is matched against the supported sizes.
     */
    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    public void setFrameRate(int frameRate) {
        mFrameRate = frameRate;
    }

    public int getPictureWidth() {
        return mPictureWidth;
    }

    public int getPictureHeight() {
        return mPictureHeight;
    }

    public void setPictureSize(int width, int height) {
        mPictureWidth = width;
        mPictureHeight = height;
    }

    public void setPreviewFrameCallBacker(PreviewFrameCallBacker previewFrameCallBacker) {
        mPreviewFrameCallBacker = previewFrameCallBacker;
    }

    public int getCameraDisplayOrientation() {
        return mCameraDisplayOrientation;
    }

    /**
     * Applied at once if a camera is open; otherwise it is kept and applied by setCameraParams()
     * in the next startPreview().
     */
    public void setCameraDisplayOrientation(int orientation) {
        mCameraDisplayOrientation = orientation;
        if (mCamera != null) {
            mCamera.setDisplayOrientation(mCameraDisplayOrientation);
        }
    }

    // rotation: product of Display.getRotation()
    public void setCameraDisplayRotation(int rotation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);

        int degrees = rotation * 90;// rotation为Display.getRotation()返回值，乘以90得到度

        // Back camera with orientation 90 and rotation 1: (90 - 90 + 360) % 360 = 0. Front camera
        // with orientation 270 and rotation 0: (270 + 0) % 360 = 270, then (360 - 270) % 360 = 90.
        int orientation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            orientation = (info.orientation + degrees) % 360;
            orientation = (360 - orientation) % 360; // compensate the mirror
        } else { // back-facing
            orientation = (info.orientation - degrees + 360) % 360;
        }

        log.d(TAG, "setCameraDisplayRotation(), rotation: " + rotation + ", info.orientation: "
                + info.orientation + ", degrees: " + degrees + ", CameraDisplayOrientation: "
                + orientation);
        setCameraDisplayOrientation(orientation);
    }

    public boolean isAutoSetCameraDisplayRotation() {
        return mAutoSetCameraDisplayRotation;
    }

    public void setAutoSetCameraDisplayRotation(boolean autoSetCameraDisplayRotation) {
        mAutoSetCameraDisplayRotation = autoSetCameraDisplayRotation;
    }

    /**
     * Keeps the requested format if it is supported or if the camera reports no format list;
     * otherwise it falls back to the first supported format.
     */
    private Integer getAvailablePreviewFormat(int format) {
        Parameters camParams = mCamera.getParameters();
        List<Integer> formats = camParams.getSupportedPreviewFormats();
        if (formats == null || formats.size() == 0) {
            log.e(TAG, "getSupportedPreviewFormats error");
            return format;
        }
        if (formats.contains((Integer) format)) {
            return format;
        }
        return formats.get(0);
    }

    /**
     * Only reads the camera's parameters and adjusts the fields; nothing is written to the camera
     * until setCameraParams().
     */
    private void getCameraParams() {
        log.d(TAG, "getCameraParams()");
        Parameters camParams = mCamera.getParameters();

        List<Size> sizes;
        sizes = camParams.getSupportedPreviewSizes();
        CameraUtils.printSizeList("Camera SupportedPreviewSizes:", sizes);

        // 获取最优预览尺寸
        Size optimalSize = CameraUtils.getOptimalSize(sizes, mVideoWidth, mVideoHeight);
        // getOptimalSize sorts the supported list in place, largest area first, before choosing.
        mVideoWidth = optimalSize.width;
        mVideoHeight = optimalSize.height;

        // The frame rate is matched against the supported rates in descending order, and the same
        // happens next for the picture size.
        List<Integer> frameRates = camParams.getSupportedPreviewFrameRates();
        CameraUtils.printValueList("Camera SupportedPreviewFrameRates:", frameRates);

        // 获取最优帧率
        mFrameRate = CameraUtils.getOptimalValue(frameRates, mFrameRate);

        sizes = camParams.getSupportedPictureSizes();
        CameraUtils.printSizeList("Camera SupportedPictureSizes:", sizes);

        optimalSize = CameraUtils.getOptimalSize(sizes, mPictureWidth, mPictureHeight);
        mPictureWidth = optimalSize.width;
        mPictureHeight = optimalSize.height;

        CameraUtils.printSupportPreviewFormats(camParams);
        mPreviewFormat = getAvailablePreviewFormat(mPreviewFormat);

        CameraUtils.printSupportFocusModes(camParams);
        List<String> list = camParams.getSupportedFocusModes();
        // Fallback order for the focus mode: the requested mode, then auto, then the first
        // supported mode.
        if (!list.contains(mFocusMode)) {
            if (list.contains(Parameters.FOCUS_MODE_AUTO)) {
                mFocusMode = Parameters.FOCUS_MODE_AUTO;
            } else if (list.size() > 0) {
                mFocusMode = list.get(0);
            } else {// 预留可能出现的情况
                mFocusMode = Parameters.FOCUS_MODE_AUTO;
            }
        }
    }

    /**
     * Writes the values chosen in open() to the camera, registers the buffered preview callback
     * and the surface texture, and then reads the parameters back only to log what the camera
     * actually accepted.
     */
    private void setCameraParams() {
        log.d(TAG, "setCameraParams()");
        Parameters camParams = mCamera.getParameters();
        camParams.setPreviewSize(mVideoWidth, mVideoHeight);
        camParams.setPreviewFrameRate(mFrameRate);
        log.d(TAG, "set PreviewSize: " + mVideoWidth + " x " + mVideoHeight);
        log.d(TAG, "set FrameRate: " + mFrameRate);

        List<int[]> listFps = camParams.getSupportedPreviewFpsRange();
        for (int i = 0; i < listFps.size(); i++) {
            log.d(TAG, "fps range[" + i + "]:");
            int[] fpsArray = listFps.get(i);
            for (int j = 0; j < fpsArray.length; j++) {
                log.d(TAG, " " + fpsArray[j]);
            }
        }

        // The buffer was sized from the same preview size that is set above, so both must come
        // from the same open().
        mCamera.addCallbackBuffer(mVideoBuffer); // 设置视频帧缓冲区
        // 使用setPreviewCallbackWithBuffer时，缓冲区用完一次后需要再次调用addCallbackBuffer()。
        mCamera.setPreviewCallbackWithBuffer(this);

        camParams.setPictureSize(mPictureWidth, mPictureHeight);// 设置照片尺寸
        camParams.setPictureFormat(ImageFormat.JPEG);// 设置照片格式
        log.d(TAG, "set PictureSize: " + mPictureWidth + " x " + mPictureHeight);

        camParams.setPreviewFormat(mPreviewFormat);
        camParams.setFocusMode(mFocusMode);

        try {
            // 相机画面的呈现使用TextureView
            mCamera.setPreviewTexture(mSurfaceTexture);
            mCamera.setDisplayOrientation(mCameraDisplayOrientation);// 设置相机画面的呈现角度
            log.d(TAG, "setDisplayOrientation: " + mCameraDisplayOrientation);
        } catch (IOException e) {
            log.e(TAG, "setPreviewDisplay error: " + e);
        }
        mCamera.setParameters(camParams);// 将相机参数设置到相机上

        // Parameters are fetched again so that the log shows the values the camera kept rather
        // than the ones requested.
        camParams = mCamera.getParameters();
        log.d(TAG, "Real PreviewSize: " + camParams.getPreviewSize().width + " x "
                + camParams.getPreviewSize().height);
        log.d(TAG, "Real Framerate: " + camParams.getPreviewFrameRate());
        log.d(TAG, "Real PictureSize: " + camParams.getPictureSize().width + " x "
                + camParams.getPictureSize().height);
        log.d(TAG,
                "Real PreviewFormat: " + CameraUtils.getPreviewFormatString(camParams.getPreviewFormat()));
        log.d(TAG, "Real FocusModes: " + camParams.getFocusMode());
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        log.d(TAG, "Use, camera " + info.facing + ", "
                + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "CAMERA_FACING_FRONT"
                : "CAMERA_FACING_BACK"));
    }

    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        log.d(TAG, "setSurfaceTexture");
        mSurfaceTexture = surfaceTexture;
    }

    public void startPreview() {
        log.d(TAG, "startPreview");

        // A running preview is stopped first, then the parameters are applied again and the
        // preview restarts.
        if (mIsPreviewing) {// 已在预览时先停止预览
            mCamera.stopPreview();
            mIsPreviewing = false;
        }

        // Without an open camera nothing starts, and mIsPreviewing stays false.
        if (mCamera != null) {
            setCameraParams();
            mCamera.startPreview();
            mIsPreviewing = true;
        }
    }

    public Camera getCamera() {
        return mCamera;
    }

    public int getCameraId() {
        return mCameraId;
    }

    /**
     * Returns null when no camera is open.
     */
    public Parameters getParams() {
        if (mCamera != null) {
            return mCamera.getParameters();
        } else {
            return null;
        }
    }

    /**
     * Reads the info for mCameraId even when no camera is open.
     */
    public CameraInfo getInfo() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        return info;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // data is the shared mVideoBuffer, which is queued again right after this returns, so a
        // consumer that keeps it past the call can see it overwritten by the next frame.
        if (data != null && mPreviewFrameCallBacker != null) {
            mPreviewFrameCallBacker.onPreviewFrame(data);
        }
        // Attention: 注意，此处仍需调用addCallbackBuffer，以便重复循环使用
        mCamera.addCallbackBuffer(mVideoBuffer);
    }

    /**
     * The file name is stored even when no preview is running, but the capture is only requested
     * while previewing.
     */
    public void takePicture(String fileName) {
        log.d(TAG, "takePicture");
        mTakePictureFileName = fileName;
        if (mIsPreviewing && mCamera != null) {
            mCamera.takePicture(shutterCallback, rawCallback, pictureCallback);
        }
    }

    public void setTakePictureListener(TakePictureListener takePictureListener) {
        mTakePictureListener = takePictureListener;
    }

    /**
     * Only logs; it exists so that the shutter event is passed to takePicture().
     */
    ShutterCallback shutterCallback = new ShutterCallback() {
        @Override
        public void onShutter() {
            log.d(TAG, "onShutter");
        }
    };

    /** Handles data for raw picture */
    PictureCallback rawCallback = new PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            log.d(TAG, "rawCallback onPictureTaken");
        }
    };

    /** Handles data for jpeg picture */
    PictureCallback pictureCallback = new PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            log.d(TAG, "pictureCallback onPictureTaken");
            // Decode image data
            Bitmap btmImage = null;
            // The preview is stopped only when JPEG data arrived; it is restarted below in every
            // case.
            if (data != null) {
                btmImage = BitmapFactory.decodeByteArray(data, 0, data.length);
                camera.stopPreview();
                mIsPreviewing = false;
            }
            if (btmImage != null) {
                saveBitmap(mTakePictureFileName, btmImage, Bitmap.CompressFormat.JPEG);// 将文件存储到制定路径
            }

            // Re-registers this object as the buffered callback before the preview restarts, so
            // that frames reach onPreviewFrame again.
            camera.setPreviewCallbackWithBuffer(CameraDevice.this);
            camera.startPreview();
            mIsPreviewing = true;

            // The listener is called whether or not the data decoded and the file was written.
            if (mTakePictureListener != null){
                mTakePictureListener.onTakePictureFinished(mTakePictureFileName);
            }
        }
    };

    /**
     * Writes at quality 100 and returns false on an IOException; the stream is closed by
     * try-with-resources in both cases.
     */
    private static boolean saveBitmap(String fileName, Bitmap bitmap, CompressFormat format) {
        log.d(TAG, "save bitmap to:" + fileName);
        boolean saveSuccess = true;
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileName))) {
            bitmap.compress(format, 100, bos);// 将文件存储到制定路径
            bos.flush();
        } catch (IOException e) {
            saveSuccess = false;
            log.e(TAG, "save bitmap error:" + e);
        }
        return saveSuccess;
    }
}
