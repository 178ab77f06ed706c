/*
 * Shows one participant in a call as a tile: it inflates a layout with an avatar, a video
 * container, tool buttons and a name label, and inserts a SurfaceView into the container in code.
 * A quick, still tap flips the tile between avatar mode and video mode through triggerVideo, while
 * a drag moves the tile inside its parent by changing its right and top margins. The buttons write
 * the mic, camera and speaker flags into UserInfo, or ask PanelNetManager to maximize, restore or
 * kick out the user. setUserInfo must be called before any button tap, triggerVideo or updateInfo,
 * since they read mUserInfo without a null check.
 */
package com.obtenor.paint.webrtc;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtenor.paint.core.PanelNetManager;
import com.obtenor.paint.utils.Utils;

import app.resids.DrawableRes;
import app.resids.IdRes;
import app.resids.LayoutRes;

public class UserView extends FrameLayout {
    /**
     * Longest time in milliseconds between finger down and up that still counts as a tap.
     */
    private static final long CLICK_INTERVAL = 200;
    private float mDownX, mDownY;
    private boolean mFull = false;
    /**
     * When true, triggerVideo shows the mic, camera and speaker buttons and hides the kick-out
     * button.
     */
    private boolean localTracker = false;


    public static  final String TAG_SCREEN = "screen";
    public static  final String TAG_CAMERA = "camera";

    private UserInfo mUserInfo;

    private PanelNetManager mPanelNetManager;
    private ViewGroup.MarginLayoutParams mSaveLayoutParams = null;
    private int layout = LayoutRes.user_tracks_view;

    private RelativeLayout mViewParent;
    private SurfaceView mVideo = null;
    private View mAvatar;
    private ImageView mIvMic = null;
    private ImageView mIvVideo = null;
    private ImageView mIvSpeaker = null;
    private ImageView mIvMaxmize = null;
    private ImageView mIvReducing = null;
    private ImageView mIvKickout = null;
    private TextView mTvUserName = null;
    private LinearLayout mTools;
    private boolean inited = false;

    /**
     * The layout id is stored before init, so getLayout returns it during inflation; the other
     * constructor keeps the default layout.
     */
    public UserView(PanelNetManager netManager, Context context, int layout){
        super(context);
        this.layout = layout;
        mPanelNetManager = netManager;
        init();
    }

    public UserView(PanelNetManager netManager, Context context){
        super(context);
        mPanelNetManager = netManager;
        init();
    }

    private int getColor(){
        if(mUserInfo == null){
            return Color.WHITE;
        }
        else{
            return  mUserInfo.getColor();
        }
    }

    private void init(){
        if(inited)
            return;
        inited = true;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(getLayout(), this, true);


        mAvatar = findViewById(IdRes.item_avatar);
        mViewParent = findViewById(IdRes.item_video_parent);

        // The SurfaceView starts hidden and is placed on top in z-order. It is then inserted at
        // index 0, so in view order it sits below the container's other children.
        mVideo = new SurfaceView(getContext());
        mVideo.setVisibility(GONE);
        mVideo.setZOrderOnTop(true);
        mVideo.setZOrderMediaOverlay(true);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mViewParent.addView(mVideo,0, lp);
        mTools = findViewById(IdRes.tools);

        mIvMic = findViewById(IdRes.iv_mic);
        // Each of the three toggles flips one flag in UserInfo; the icons change only when
        // updateInfo next runs.
        mIvMic.setOnClickListener(view -> {
            enableMic(!mUserInfo.isMic());
        });
        mIvVideo = findViewById(IdRes.iv_video);
        mIvVideo.setOnClickListener(view -> {
            enableVideo(!mUserInfo.isVideo());
        });
        mIvSpeaker = findViewById(IdRes.iv_speaker);
        mIvSpeaker.setOnClickListener(view -> {
            enableSpeaker(!mUserInfo.isSpeaker());
        });
        mIvMaxmize = findViewById(IdRes.iv_maximize);
        // Maximize and restore pass this tile to the manager's full-screen calls; without a
        // manager the tap does nothing.
        mIvMaxmize.setOnClickListener(view -> {
            if(mPanelNetManager != null){
                mPanelNetManager.showFullScreenUser(UserView.this);
            }
        });
        mIvReducing = findViewById(IdRes.iv_reducing);
        mIvReducing.setOnClickListener(view -> {
            if(mPanelNetManager != null){
                mPanelNetManager.hideFullScreenUser(UserView.this);
            }
        });

        mIvKickout = findViewById(IdRes.iv_kick_out);
        mIvKickout.setOnClickListener(view -> {
            mPanelNetManager.kickout(mUserInfo.userId);
        });

        mTvUserName = findViewById(IdRes.user_name);
        setBackgroundColor(Color.TRANSPARENT);
    }



    private int mTextColor = Color.WHITE;
    /**
     * Click listeners set from outside are discarded; taps on the tile are recognized in
     * dispatchTouchEvent instead.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();

        mVideo.getHeight();



        // Child views such as the tool buttons get the event first; if one consumes it, the tile's
        // tap and drag logic is skipped.
        if(super.dispatchTouchEvent(event)==true){
            return true;
        }
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: // 手指落下屏幕
                showFlag = false;
                mDownX = rawX;
                mDownY = rawY;
                lastX = rawX;
                lastY = rawY;
                mDownTime = System.currentTimeMillis();
                // On touch down, a tile that is in video mode, not full screen and not its
                // parent's last child goes through showVideo(false). That removes and re-adds it,
                // moving it to the end of the child list so it draws above the other tiles.
                if(isVideoShowing() && !isFull()){

                    ViewGroup parent = (ViewGroup)getParent();
                    if(parent.indexOfChild(this)+1 != parent.getChildCount()){
                        showVideo(false);
                    }

                }
                break;
            // MOVE has no break and shares the UP code. A still, short gesture does nothing on
            // MOVE and taps only on UP; anything else drags.
            case MotionEvent.ACTION_MOVE: // 落点移动

            case MotionEvent.ACTION_UP: // 手指离开屏幕
                long eventUpTime = System.currentTimeMillis();
                int dx = (int) (rawX - mDownX);
                int dy = (int) (rawY - mDownY);
                // 点击事件
                if (Math.abs(dx) < 5 && Math.abs(dy) < 5 && (eventUpTime - mDownTime) < CLICK_INTERVAL) {
                    // a short, still touch only counts as a click when the finger is lifted
                    if (action == MotionEvent.ACTION_UP) {
                        try {

                            triggerVideo();
                        } catch (Exception e) {

                        }
                    }

                } else {



                    // Offsets are measured from the previous event, not from touch down, so each
                    // event moves the tile by only the latest step.
                    int offsetX = rawX - lastX;
                    int offsetY = rawY - lastY;
                    lastX = rawX;
                    lastY = rawY;

                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();

                    // Margins are taken from the right and top edges: moving the finger 30 px
                    // right lowers rightMargin by 30, and moving it 20 px down raises topMargin by
                    // 20.
                    layoutParams.rightMargin -= offsetX;
                    layoutParams.topMargin += offsetY;


                    int width = getWidth();
                    int height = getHeight();
                    //内容容器
                    View vv = (View) getParent();
                    int vvw = vv.getWidth();
                    int vvh = vv.getHeight();
                    // Clamping keeps the tile inside its parent: with a 1000 px wide parent and a
                    // 300 px tile, a rightMargin of 800 becomes 700.
                    if (layoutParams.rightMargin < 0) layoutParams.rightMargin = 0;
                    if (layoutParams.topMargin < 0) layoutParams.topMargin = 0;
                    if (layoutParams.rightMargin + width > vvw) {
                        layoutParams.rightMargin = vvw - width;
                    }
                    if (layoutParams.topMargin + height > vvh) {
                        layoutParams.topMargin = vvh - height;
                    }

                    setLayoutParams(layoutParams);
                }

            default:

                break;

        }
        // Returning true claims the whole gesture, so later MOVE and UP events keep arriving here.
        return true;
    }

    private void checkVideo(){


    }

    private long mDownTime = 0;
    private int lastX, lastY;
    private boolean showFlag = false;

    public int getLayout(){
        return layout;
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        // Only stores the reference; call updateInfo or setColor afterwards to show the new user's
        // state.
        mUserInfo = userInfo;
    }

    public void setPanelNetManager(PanelNetManager mPanelNetManager) {
        this.mPanelNetManager = mPanelNetManager;
    }

    public void hideView(){
        mVideo.setVisibility(GONE);
        setVisibility(GONE);
    }

    public void reducing(){
        mVideo.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
        showVideo();
    }

    public void showVideo(){
        showVideo(true);

    }

    /**
     * Removes the tile at once and re-adds it to the same captured parent inside a callback passed
     * to Utils.runInUIThread, then refreshes the icons there.
     */
    public void showVideoDelay(){

        ViewGroup parent = (ViewGroup)getParent();
        parent.removeView(this);

        mVideo.setZOrderOnTop(true);
        mVideo.setZOrderMediaOverlay(true);


        Utils.runInUIThread(10, result -> {
            parent.addView(UserView.this);
            updateInfo();

            checkVideo();
        });



    }

    /**
     * Removing and re-adding puts the tile last in its parent's child list, which draws it above
     * its siblings. The tile must be attached, since getParent is used without a null check. The
     * check flag only controls the call to checkVideo.
     */
    public void showVideo(boolean check){

        ViewGroup parent = (ViewGroup)getParent();
        parent.removeView(this);

        mVideo.setZOrderOnTop(true);
        mVideo.setZOrderMediaOverlay(true);
        if(check){

            checkVideo();
        }
        parent.addView(this);
        updateInfo();
    }

    public void triggerVideo(){

        mVideo.setZOrderOnTop(true);
        mVideo.setZOrderMediaOverlay(true);
        // The current mode is read once, and the rest of the method switches to the opposite mode.
        // The exception is a full-screen tile in video mode, which stays as it is.
        boolean showVideo = isVideoShowing();
        if(showVideo && isFull())
            return;

        if(showVideo){
            mVideo.setVisibility(GONE);
        }

        mViewParent.setVisibility(showVideo?GONE:VISIBLE);
        // Only one of maximize and restore is visible, chosen by the full-screen flag.
        mIvMaxmize.setVisibility(isFull()?GONE:VISIBLE);
        mIvReducing.setVisibility(isFull()?VISIBLE:GONE);
        mTools.setVisibility(showVideo?GONE:VISIBLE);

        mIvMic.setVisibility(localTracker?VISIBLE:GONE);
        mIvVideo.setVisibility(localTracker?VISIBLE:GONE);
        mIvSpeaker.setVisibility(localTracker?VISIBLE:GONE);

        // The kick-out button shows only when the manager reports room ownership and this tile is
        // not the local tracker.
        if(mPanelNetManager.isRoomOwner() == true){
            if(isLocalTracker()){
                mIvKickout.setVisibility(GONE);
            }
            else{
                mIvKickout.setVisibility(VISIBLE);
            }
        }
        else{
            mIvKickout.setVisibility(GONE);
        }
        mAvatar.setVisibility(showVideo?VISIBLE:GONE);

        if(!showVideo){
            openVideo();

            checkVideo();
            // showVideo is false in this branch, so the delayed callback makes the surface visible
            // after the container has been shown.
            Utils.runInUIThread(20, result -> {
                mVideo.setVisibility(showVideo?GONE:VISIBLE);
            });


            mTvUserName.setText(mUserInfo.getUserName());

        }
        else{
            closeVideo();
        }
        // Read again after the switch, so the background takes the user's color in video mode and
        // is transparent in avatar mode.
        if(isVideoShowing()){
            setBackgroundColor(getColor());
        }
        else{
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public View getAvatarView(){
        return mAvatar;
    }

    public SurfaceView getVideoView(){
        return mVideo;
    }

    public boolean closeVideo(){
        return true;
    }

    public boolean openVideo(){
        return true;
    }


    /**
     * Video mode is defined by the container's visibility, not the SurfaceView's, whose visibility
     * can lag behind because it is set later.
     */
    public boolean isVideoShowing(){
        return mViewParent.getVisibility()==VISIBLE;
    }

    public void setFull(boolean full) {
        mFull = full;
    }

    public boolean isFull() {
        return mFull;
    }

    public void free(){
        mVideo.setVisibility(GONE);
    }

    public boolean isLocalTracker() {
        return localTracker;
    }

    public void setLocalTracker(boolean localTracker) {
        this.localTracker = localTracker;
    }

    public interface OnVisibilityChanged{
        void onVisibilityChanged(int visivility);
    }

    private OnVisibilityChanged mOnVisibilityChanged = null;
    public void setOnVisibilityChanged(OnVisibilityChanged onVisibilityChanged) {
        this.mOnVisibilityChanged = onVisibilityChanged;
    }

    /**
     * Does nothing until both the avatar and the user info exist. Otherwise it stores the color in
     * UserInfo and derives the text color with Utils.getLColor. If the avatar implements
     * UserTitleInterface, it then pushes the text color, name and fill color to it.
     */
    public void setColor(int color){
        if(mAvatar != null && getUserInfo() != null){
            getUserInfo().setColor(color);
            mTextColor = Utils.getLColor(color);

            if(mAvatar instanceof UserTitleInterface){
                UserTitleInterface uti = (UserTitleInterface)mAvatar;

                uti.setNameColor(mTextColor);
                uti.setName(getUserInfo().getUserName());
                uti.setAvatarColor(color);
            }

            if(isVideoShowing()){
                setBackgroundColor(color);
            }
            else{
                setBackgroundColor(Color.TRANSPARENT);
            }

        }
    }

    /**
     * Only records the flag in UserInfo and returns false; the icon refresh is left to updateInfo.
     */
    public boolean enableMic(boolean open){
        mUserInfo.setMic(open);

        return false;
    }

    public boolean enableVideo(boolean open){
        mUserInfo.setVideo(open);

        return false;
    }

    public boolean enableSpeaker(boolean open){
        mUserInfo.setSpeaker(open);
        return false;
    }

    /**
     * Maps each of the three flags to its open or closed icon; mUserInfo must be set.
     */
    public void updateInfo(){
        if(mUserInfo.isMic()){
            mIvMic.setImageResource(DrawableRes.ic_open_mic);
        }
        else{
            mIvMic.setImageResource(DrawableRes.ic_close_mic);
        }

        if(mUserInfo.isVideo()){
            mIvVideo.setImageResource(DrawableRes.ic_open_camera);
        }
        else{
            mIvVideo.setImageResource(DrawableRes.ic_close_camera);
        }

        if(mUserInfo.isSpeaker()){
            mIvSpeaker.setImageResource(DrawableRes.ic_open_speaker);
        }
        else{
            mIvSpeaker.setImageResource(DrawableRes.ic_close_speaker);
        }
    }
}
