/*
 * A LinearLayout that inflates a layout holding a TextureView and a title, and builds the local
 * audio and video inputs for an AVMeeting from its config. The inputs are created in the
 * constructor but opened later. With video enabled, both inputs open once the TextureView's
 * surface texture becomes available; with audio only, the audio input opens at once. The display
 * rotation is passed to the video input when the surface appears and again on every size change.
 * The view style decides the border and title, which show only for ThumbView, and close() closes
 * and drops both inputs.
 */
package com.obvilix.robot.video.av;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.TextureView.SurfaceTextureListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvilix.robot.video.ResourceUtil;
import com.obvilix.robot.video.comm.Utils;
import com.obvilix.robot.video.comm.log;

public class CameraView extends LinearLayout implements SurfaceTextureListener, ISwitchView {
    private static final String TAG = "CameraView";

    private Context mContext;
    private AVMeeting mAVMeeting;

    public LinearLayout mLinearLayout;
    public TextureView mTextureView;
    private TextView mTvTitle;

    private VideoInput mVideoInput;
    private AudioInput mAudioInput;
    /**
     * Defaults to ThumbView, which matches init() turning the border and the title on.
     */
    private ViewStyle mViewStyle = ViewStyle.ThumbView;

    public CameraView(Context context, AVMeeting avMeeting) {
        super(context);
        mContext = context;
        mAVMeeting = avMeeting;
        init();
    }

    @Override
    public ViewStyle getViewStyle() {
        return mViewStyle;
    }

    @Override
    public void setViewStyle(ViewStyle viewStyle) {
        mViewStyle = viewStyle;
        // Border and title are both shown only in ThumbView and hidden in every other style.
        setBorderVisible(mViewStyle == ViewStyle.ThumbView);
        setTitleVisible(mViewStyle == ViewStyle.ThumbView);
    }

    @Override
    public String getTitle() {
        return mTvTitle.getText().toString();
    }

    @Override
    public void setTitle(String title) {
        mTvTitle.setText(title);
    }

    @Override
    public String toString() {
        return "CameraView, left: " + getLeft() + ", top: " + getTop()
                + ", width: " + getWidth() + ", height: " + getHeight()
                + ", ViewStyle: " + mViewStyle;
    }

    @Override
    public void setBorderVisible(boolean isVisible) {
        // The border is 1 dp of padding on the inflated layout, or 0 when hidden.
        int border = 0;
        if (isVisible) {
            border = Utils.dip2px(getContext(), 1f);
        }
        mLinearLayout.setPadding(border, border, border, border);
    }

    @Override
    public void setTitleVisible(boolean isVisible) {
        mTvTitle.setVisibility(isVisible ? VISIBLE : GONE);
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This runs from the constructor before the view has a parent, so the root argument is
        // null and inflate returns the inflated layout itself, which is added as a child below.
        mLinearLayout = (LinearLayout) inflater.inflate(ResourceUtil.getLayoutId(mContext, "widget_camera_view"), (ViewGroup) getParent());
        mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT, 1f));

        mTextureView = (TextureView) mLinearLayout.findViewById(ResourceUtil.getId(mContext, "tv_camera"));
        mTvTitle = (TextView) mLinearLayout.findViewById(ResourceUtil.getId(mContext, "tv_title"));
        setBorderVisible(true);
        setTitleVisible(true);

        addView(mLinearLayout);

        // 创建音视频输入
        long time = System.nanoTime() / 1000000;
        // Both inputs get the same millisecond timestamp base from System.nanoTime, so their
        // timestamps start from one point.
        if (mAVMeeting.getConfig().enableAudio) {
            mAudioInput = new AudioInput(mAVMeeting.getChannel(), mAVMeeting.getConfig().encoderType);
            mAudioInput.setSSRC(mAVMeeting.getLocalUser().getUniqueId());
            mAudioInput.setTimestampBase(time);
            // Without video the surface listener is never set, so no surface callback will open
            // the audio input; it has to open here.
            if (!mAVMeeting.getConfig().enableVideo) {
                mAudioInput.open();
            }
        }
        if (mAVMeeting.getConfig().enableVideo) {
            // The listener is set only when video is enabled, so the callbacks below, including
            // opening the audio input, happen only in that case.
            mTextureView.setSurfaceTextureListener(this);
            mVideoInput = new VideoInput(mAVMeeting.getChannel(), mAVMeeting.getConfig().encoderType);
            mVideoInput.setVideoSize(mAVMeeting.getMeetingInfo().VideoWidth, mAVMeeting.getMeetingInfo().VideoHeight);
            mVideoInput.setFrameRate(mAVMeeting.getMeetingInfo().FrameRate);
            mVideoInput.setBitRate(mAVMeeting.getMeetingInfo().BitRate);
            mVideoInput.setSSRC(mAVMeeting.getLocalUser().getUniqueId());
            mVideoInput.setTimestampBase(time);

        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        log.d(TAG, "onSurfaceTextureAvailable()");
        if (mVideoInput != null) {
            // The surface texture and the current rotation are handed to the video input before
            // open(), so they are in place when it opens.
            mVideoInput.setSurfaceTexture(surface);
            mVideoInput.setCameraDisplayRotation(getDisplayRotation());
            mVideoInput.open();
        }
        if (mAudioInput != null) {
            mAudioInput.open();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        log.d(TAG, "onSurfaceTextureSizeChanged(), width: " + width + ", height: " + height);
        // Rotation is recomputed on every size change, for example after the screen turns.
        rotateCamera();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        log.d(TAG, "onSurfaceTextureDestroyed()");
        // Returning true lets the TextureView release the SurfaceTexture itself; the inputs are
        // not closed here, only in close().
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private void rotateCamera() {
        if (mVideoInput != null) {
            mVideoInput.setCameraDisplayRotation(getDisplayRotation());
        }
    }

    private int getDisplayRotation() {
        // The context must be an Activity; any other context makes this cast throw a
        // ClassCastException.
        return ((Activity) mContext).getWindowManager().getDefaultDisplay().getRotation();
    }

    /**
     * Both fields are set to null, so a second close() does nothing and later surface callbacks
     * skip the inputs.
     */
    public void close() {
        log.d(TAG, "close()");
        if (mAudioInput != null) {
            mAudioInput.close();
            mAudioInput = null;
        }
        if (mVideoInput != null) {
            mVideoInput.close();
            mVideoInput = null;
        }
    }
}
