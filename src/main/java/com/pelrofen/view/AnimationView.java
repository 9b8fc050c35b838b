/*
 * Shows a captured camera image and lets the user pick a word on it. A tap or a resize of the
 * selection box opens a sliding panel with the recognized text, its translation and action
 * buttons. The inner DrawImageView takes the touches, maps them back through mMatrix into bitmap
 * coordinates and hands them to the TouchListener. The caller then passes the recognized rectangle
 * to setRegSucess, which places the ChooseTextView box and calls animateFrame. animateFrame cuts
 * the bitmap at the panel edge and slides the cut slice away. Listeners from setUpAnimation show
 * or hide the bars, and layout() positions them around yPos. setAnimationResource should run
 * before touches so that mMatrix matches the displayed scale.
 */
package com.pelrofen.view;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.camdict.CaptureActivity;
import com.pelrofen.camdict.ChooseTextView;
import com.pelrofen.camdict.DictViewActivity;
import com.pelrofen.camdict.HistroyActivity;
import com.pelrofen.camdict.LanguageSetting;
import com.pelrofen.camdict.R;
import com.pelrofen.camdict.TranslateTask;
import com.pelrofen.util.AppUtil;

public class AnimationView extends FrameLayout {

    /**
     * Values of status; startAnimationOpen and startAnimationClose set them before setUpAnimation,
     * whose listeners read them to decide between showing and hiding the panel.
     */
    public static final int STATUS_OPEN = 0;
    public static final int STATUS_CLOSE = 1;

    private static final float TOUCH_TOLERANCE = 4;
    private static final String TAG = "AnimationView";

    /**
     * The panel's two bar heights, 30 dp and 40 dp from initView; their sum is both the panel
     * height and the distance the image slice travels.
     */
    private int mIdentificationBarHeight;
    private int mtranslationBarHeight;
    /**
     * Panel edge in view pixels: the top of the panel when it opens below the selection, its
     * bottom when it opens above.
     */
    private int yPos;
    /**
     * ORI_UP or ORI_DOWN, chosen in animateFrame from which half of the image was touched, and
     * read again when closing so the slice moves back the same way.
     */
    private int orientation;
    /**
     * Full-size image child that receives every touch; its bounds are also used as the image's
     * offset inside this layout.
     */
    private DrawImageView imageOrigin;
    /**
     * Replaced by new TranslateAnimation objects on each open and close; animateFrame checks both
     * to ignore touches while one is still running.
     */
    private Animation upwardFrame;
    private Animation downwardFrame;
    /**
     * Set true in onAnimationStart and false in onAnimationEnd of either animation.
     */
    private boolean isAnimationRunning;
    /**
     * Holds the cut slice of the bitmap that moves; it is a child only while the panel is open or
     * closing, and animateFrame uses that membership to tell open from closed.
     */
    private ImageView imageAnimation;  //坐标动画
    public TextView identificationBar;
    public TextView translationBar;

    public LinearLayout linearLayout_transOption;
    public ImageButton mAddBtn;
    public ImageButton mShareBtn;
    public ImageButton mMoreBtn;
    private ImageButton mNewWordBtn;
    /**
     * Set by startUpward (true) and startDownward (false); layout() stacks the bars above yPos
     * when true and below it when false.
     */
    private boolean isUpFrame;
    private Boolean isAnimationOpen ;
    private Bitmap mBitmap;
    /**
     * Left x of the arrow image, taken from the touch x given to animateFrame.
     */
    private int xPos;
    private int mArrowWidth; //箭头宽度
    private int mArrowHeight; //箭头高度
    private ImageView signal;
    private Button shutDown;
    private int status;
    public Boolean isButtonPresseed  ;// 按钮是否按下

    private boolean isResume;

    private final int ORI_UP = 0;
    private final int ORI_DOWN = 1;
    private final int PART_ABOVE  = 0;
    private final int PART_BELOW = 1;
    private final int MARGIN = 5;
    public final int MODE_UP = 0;
    public final int MODE_DOWN = 1;
    private static final int ANIMATION_ADD    = 100; //加入词汇本
    private static final int ANIMATION_SHARE  = 101; //分享
    private static final int ANIMATION_MORE   = 102; //详细内容
    private static final int ANIMATION_NEW_WORD   = 103; //生词本
    private TranslateTask mTranslateTask;

    /**
     * Static sizes are recomputed from the display density by every initView call, so the last
     * constructed instance sets them for all.
     */
    private static int TRANS_OPTIONS_MARGIN_WIDTH;

    /**
     * Starts from CaptureActivity's density and is overwritten in initView with the density of
     * this view's resources.
     */
    private static int MIDDLE_VIEW_MARGIN = (int) (10 * CaptureActivity.DENISTY);
    private static final int defaultWidth = 100;
    private static final int defaultHeight = 60;

    private static int TRANS_OPTIONS_MARGIN = (int) (6 * CaptureActivity.DENISTY);
    private static int LEFT_WIDTH ;
    private static int RIGHT_WIDTH ;
    private static int RIGHT_PADDING ;

    /**
     * Replaced in initView by the real display density; 1.5 only holds before that.
     */
    private float density = 1.5f; // 默认Device Density为1.5
    private float mX, mY;
    /**
     * One path shared by DrawImageView: drawUnderline rebuilds it and onDraw strokes it while
     * isLineShow is set.
     */
    private Path mPath;

    private float startMx;
    private float startMy;
    /**
     * Raw view x of the last tap, stored on ACTION_UP; setRegSucess uses it as the arrow position
     * once recognition succeeds.
     */
    private float finishMx;
    private float finishMy;
    /**
     * Scale from bitmap pixels to image-view pixels, set by setScale; touch handling inverts it to
     * get bitmap coordinates, and setRegSucess applies it to map recognized rectangles forward.
     */
    private Matrix mMatrix;
    /**
     * Selection box overlay; its mRect is kept in this layout's coordinates and updated by
     * setRegSucess and by edge drags.
     */
    private ChooseTextView mDoorView;
    /**
     * Set when an underline or an edge drag finishes and cleared by the next ACTION_DOWN; while it
     * is set, setRegSucess only moves the box and does not open the panel.
     */
    private boolean isSlip;
    /**
     * Set on a tap made before recognition succeeds; ACTION_UP handles box touches only when this,
     * mRegSucess and isDoorShow are all true.
     */
    private boolean isTaped;
    private boolean mRegSucess;
    /**
     * Receives onTap and onSlip in bitmap coordinates; ACTION_UP calls it without a null check, so
     * setListener must run before the first touch ends.
     */
    TouchListener mTouchListener;
    /**
     * With is_drawLineNeeded and is_magnifierNeeded false, the underline and magnifier branches of
     * onTouchEvent are skipped, leaving only tap and box-drag handling.
     */
    private boolean is_drawLineNeeded = false;
    private boolean is_magnifierNeeded = false;
    private boolean is_dragDoorNeeded = true;
    private int resultHeight = 50;
    /**
     * Height of the box's bitmap, read once in initView; used as the gap between the selection and
     * the panel edge.
     */
    private static int mDoorViewHeight;
    /**
     * Dimension resources read in initView; their sum is the panel's left edge in layout().
     */
    private int mMaskPanelWidth;
    private int mTitleBarWidth;
    private MagnifierView mMagnifierView;

    public AnimationView(Context context) {
        super(context);
        initView(context);
    }

    public AnimationView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(context);
    }

    /**
     * Sets the image without touching mMatrix, so it stays identity. The magnifier rectangle is
     * built from imageOrigin's bounds, which are all zero because no layout pass has run yet.
     */
    public AnimationView(Context context, Bitmap bm) {

        super(context);
        initView(context);
        imageOrigin.setImageBitmap(bm);

        mMagnifierView.setImage(bm, new RectF(imageOrigin.getLeft(),imageOrigin.getTop(),imageOrigin.getRight(),imageOrigin.getBottom()));
        mMagnifierView.setVisibility(FrameLayout.INVISIBLE);
        mBitmap = bm;// 在animation里保存图片
    }
    
    /**
     * Builds the view the same way as the bitmap-only constructor.
     */
    public AnimationView(Context context,Bitmap bm,int backgroundColor){
    	super(context);
    	initView(context);
    	imageOrigin.setImageBitmap(bm);
    	mMagnifierView.setImage(bm, new RectF(imageOrigin.getLeft(),imageOrigin.getTop(),imageOrigin.getRight(),imageOrigin.getBottom()));
    	mMagnifierView.setVisibility(FrameLayout.INVISIBLE);
    	mBitmap = bm;
    }

    public void showToast(int resid) {
        Toast.makeText(getContext(), resid, Toast.LENGTH_SHORT).show();
    }

    /**
     * The task supplies the source and target languages read by the add and detail buttons, so it
     * must be set before either is clicked.
     */
    public void setTranslateTask(TranslateTask task) {
        this.mTranslateTask = task;
    }

    /**
     * Recycles the stored bitmap, so a new one has to be given through setAnimationResource before
     * the image is shown again.
     */
    public void clearall() {
        if(mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        imageAnimation.clearAnimation();
        identificationBar.setVisibility(INVISIBLE);
        translationBar.setVisibility(INVISIBLE);
        linearLayout_transOption.setVisibility(INVISIBLE);
        signal.setVisibility(INVISIBLE);
        shutDown.setVisibility(INVISIBLE);
        mDoorView.setVisibility(INVISIBLE);
        setButtonVisiable(INVISIBLE);
        mMagnifierView.dismiss();
        // Removing the slice makes the next animateFrame take its opening branch.
        removeView(imageAnimation);
        imageOrigin.clear();

    }

    private void setButtonVisiable(int visiable) {
        mAddBtn.setVisibility(visiable);
        mShareBtn.setVisibility(visiable);
        mMoreBtn.setVisibility(visiable);
        mNewWordBtn.setVisibility(visiable);
    }

    public void setResourceBackgroundColor(int color){
    	imageOrigin.setBackgroundColor(color);
    }

    /**
     * Picks the larger of the two fit ratios so the scaled image covers the view on both axes. For
     * example, a 1280x720 view and a 640x480 bitmap give x 2.0 and y 1.5, so the scale is 2.0 and
     * the image becomes 1280x960.
     */
    public void setAnimationResource(Bitmap bm, Context context) {
        AppUtil.LOGD(TAG, "setAnimationResource getWidth() = " + getWidth() + " bm.getWidth() = "
                + bm.getWidth());
        AppUtil.LOGD(TAG, "setAnimationResource getHeight() = " + getHeight() + " bm.getHeight() = "
                + bm.getHeight());
        // Because of the &&, the matrix is left as it was when either the width or the height
        // already matches. A 1280-wide bitmap keeps the previous scale even if its height differs.
        if (getWidth() != bm.getWidth() && getHeight() != bm.getHeight()) {

            float xScale = (float)getWidth() / bm.getWidth();
            float yScale = (float)getHeight() / bm.getHeight();
            
            AppUtil.LOGD(TAG, "setAnimationResource xScale = " + xScale + " yScale = " + yScale);
            setScale(Math.max(xScale, yScale));
        }
        mBitmap = bm;
        imageOrigin.setImageBitmap(bm);
        mMagnifierView.setImage(bm, new RectF(imageOrigin.getLeft(),imageOrigin.getTop(),imageOrigin.getRight(),imageOrigin.getBottom()));
        
    }

    public void setIdentification(String str) {
        identificationBar.setText(str);
    }

    public void setTranslation(String str) {
        translationBar.setText(str);
    }

    public int getImageOriginLeft() {
        return imageOrigin.getLeft();
    }

    public int getImageOriginTop() {
        return imageOrigin.getTop();
    }

    /**
     * The rectangle arrives in bitmap coordinates and is changed in place, so the caller's object
     * ends up in this layout's coordinates. A false flag only stores the flag.
     */
    public void setRegSucess(boolean flag,RectF rect){
        mRegSucess = flag;

        if(mRegSucess){

            // After this step the rectangle is in imageOrigin's coordinates, which is what
            // animateFrame compares with imageOrigin's height.
            mMatrix.mapRect(rect);

            if(!isSlip){

                // Arrow x is the raw tap x, while the panel height comes from the mapped
                // rectangle; for example, a mapped top of 200 and height 40 with a 20 px box image
                // put the panel edge at 260.
                animateFrame((int)finishMx, (int)rect.top, (int)rect.height(), mDoorViewHeight);

            AppUtil.LOGD("height", Integer.toString(mDoorViewHeight));

            }

            AppUtil.LOGD(TAG, "mMatrix:"+mMatrix.toShortString());



            // Shifts by imageOrigin's position so the box lines up with the image inside this
            // FrameLayout.
            rect.offset((float)getImageOriginLeft(), (float)getImageOriginTop());

            AppUtil.LOGD(TAG, "rect left:"+rect.left);

            mDoorView.update(rect);

            mDoorView.setVisibility(VISIBLE);

            // Lets DrawImageView start edge drags and box-area handling on the next touches.
            imageOrigin.isDoorShow = true;

        }
    }

    /**
     * Making the layout visible hides every panel part, so the bars only appear again through an
     * animation's onAnimationStart.
     */
    @Override
    public void setVisibility(int visibility) {

        if(visibility == VISIBLE){
            imageAnimation.setVisibility(INVISIBLE);
            identificationBar.setVisibility(INVISIBLE);
            translationBar.setVisibility(INVISIBLE);
            linearLayout_transOption.setVisibility(INVISIBLE);
            signal.setVisibility(INVISIBLE);
            shutDown.setVisibility(INVISIBLE);
            setButtonVisiable(INVISIBLE);

        }

        super.setVisibility(visibility);
    }

    /**
     * MODE_UP sets the upward frame and MODE_DOWN the downward frame. Any other mode changes
     * nothing and returns false.
     */
    public boolean setAnimationDuration(int duration, int mode) {
        // startAnimationOpen and startAnimationClose build new animation objects and
        // setUpAnimation sets 300 ms on them, so a duration set here only lasts until the next
        // open or close.
        if (mode == MODE_UP) {
            upwardFrame.setDuration(duration);
        } else if (mode == MODE_DOWN) {
            downwardFrame.setDuration(duration);
        } else {
            return false;
        }
        return true;
    }

    public boolean isAnimating() {

        AppUtil.LOGD("AnimationView", "is animating:"+isAnimationRunning);
        return isAnimationRunning;
    }

    /**
     * Ignores the call while either animation has started and not ended. If the slice is present,
     * the panel is open: a y outside both bars closes it and clears the selection, and a y inside
     * them does nothing. Otherwise the panel opens. For example, with an 800 px image, a top of
     * 200, a rectHeight of 40 and a 20 px gap, yPos becomes 260 and the panel opens below.
     */
    public void animateFrame(int  x,int y, int rectHeight, int height) {

        // A never-started animation counts as idle, which is why initView creates zero-length
        // placeholders.
        if ((!upwardFrame.hasStarted() || upwardFrame.hasEnded())
             && (!downwardFrame.hasStarted() || downwardFrame.hasEnded())) {
            // Membership of the slice view is the open/closed state; no separate flag is checked.
            if (indexOfChild(imageAnimation) != -1) {
                // Compares only y against the bars' top and bottom in this layout.
                if (!isYInView(y, identificationBar,translationBar)) {
                    AppUtil.LOGI("Close", "close1");
                    //关闭动画
                    isTaped = false;
                    mRegSucess = false;    
                    mDoorView.setVisibility(INVISIBLE);
                    imageOrigin.setDoorView(false);
                    isSlip = false;
                    startAnimationClose();
                }

            } else {

                xPos = x;
                Bitmap bm;
                Matrix m = new Matrix();
                // A tap in the upper half opens the panel below the selection, with the arrow
                // pointing up and the lower part of the image sliding down. A tap in the lower
                // half opens it above the selection, with the upper part sliding up.
                if (y < imageOrigin.getHeight() / 2) {

                    signal.setImageResource(R.drawable.dict_customcamera_arrow_up);
                    // The panel edge sits past the selection's bottom plus the box gap, so the box
                    // stays uncovered.
                    yPos = mDoorViewHeight + y + rectHeight;
                    orientation = ORI_DOWN;
                    // The inverse of mMatrix turns the panel edge from view pixels into a bitmap
                    // row, because getSeperateView cuts the unscaled bitmap. At scale 2, view y
                    // 260 becomes row 130.
                    mMatrix.invert(m);
                    float [] points = {xPos, yPos};

                    m.mapPoints(points);
                    bm = getSeperateView((int)points[1], PART_BELOW);

                } else {

                    signal.setImageResource(R.drawable.dict_customcamera_arrow_below);
                    // The panel's bottom edge sits one box gap above the tapped y; for example, y
                    // 600 with a 20 px gap gives yPos 580, and the part above that row slides up.
                    yPos = y - mDoorViewHeight;
                    orientation = ORI_UP;

                    mMatrix.invert(m);
                    float [] points = {xPos, yPos};

                    m.mapPoints(points);
                    bm = getSeperateView((int)points[1], PART_ABOVE);
                }


                // The slice stays hidden until onAnimationStart shows it, so it is never drawn at
                // its untranslated spot.
                imageAnimation.setVisibility(INVISIBLE);
                AppUtil.LOGD("AnimationView", "animateFrame() xPos:"+xPos);

                // Adding the slice as a child also switches later calls to the closing branch.
                setImageAnimation(bm);
                //开启动画
                startAnimationOpen();
            }
        }
    }

    /**
     * Same flow as the four-argument version, except that the gap below the selection uses the box
     * view's current height instead of a rectangle height.
     */
    public void animateFrame(int x, int y, int height) {

        if ((!upwardFrame.hasStarted() || upwardFrame.hasEnded())
                && (!downwardFrame.hasStarted() || downwardFrame.hasEnded())) {
            if (indexOfChild(imageAnimation) != -1) {
                if (!isYInView(y, identificationBar,translationBar)) {
                    AppUtil.LOGI("Close", "close1");
                    //关闭动画
                    isTaped = false;
                    mRegSucess = false;    
                    mDoorView.setVisibility(INVISIBLE);
                    imageOrigin.setDoorView(false);
                    isSlip = false;
                    startAnimationClose();
                }

            } else {

                xPos = x;
                Bitmap bm;
                Matrix m = new Matrix();
                if (y < imageOrigin.getHeight() / 2) {

                    signal.setImageResource(R.drawable.dict_customcamera_arrow_up);
                    // Uses mDoorView.getHeight(), which is zero until the box has been laid out.
                    yPos = mDoorViewHeight + y + mDoorView.getHeight();
                    orientation = ORI_DOWN;
                    mMatrix.invert(m);
                    float [] points = {xPos, yPos};

                    m.mapPoints(points);
                    bm = getSeperateView((int)points[1], PART_BELOW);

                } else {

                    signal.setImageResource(R.drawable.dict_customcamera_arrow_below);
                    yPos = y - mDoorViewHeight;
                    orientation = ORI_UP;

                    mMatrix.invert(m);
                    float [] points = {xPos, yPos};

                    m.mapPoints(points);
                    bm = getSeperateView((int)points[1], PART_ABOVE);
                }


                imageAnimation.setVisibility(INVISIBLE);
                AppUtil.LOGD("AnimationView", "animateFrame() xPos:"+xPos);

                setImageAnimation(bm);
                //开启动画
                startAnimationOpen();
            }
        }
    }

    /**
     * Both ends are inclusive, x is not considered, and with no views the result is false.
     */
    public boolean isYInView(int y, View... views) {

        for (int i =0; i<views.length; i++) {
            if (y >= views[i].getTop() && y <= views[i].getBottom()) {
                return true;
            }
        }

        return false;

    }

    /**
     * status is assigned before setUpAnimation because that method reads it to enable fill-before
     * for opening.
     */
    private void startAnimationOpen() {
        isAnimationOpen = true;
        if (orientation == ORI_DOWN) {

            // The slice, drawn from the view's top by FIT_START, starts shifted down to yPos and
            // moves further down by the panel height. With 60 + 80 px bars at density 2, it
            // travels from yPos to yPos + 140, opening a 140 px gap for the bars.
            downwardFrame = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, yPos, Animation.ABSOLUTE, yPos
                            + mtranslationBarHeight + mIdentificationBarHeight);
            status = STATUS_OPEN;
            setUpAnimation();
            startDownward(STATUS_OPEN);
        } else {
            // The upper slice starts in place and moves up by the full panel height, uncovering
            // the rows above yPos where layout() puts the bars.
            upwardFrame = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.ABSOLUTE, -mtranslationBarHeight - mIdentificationBarHeight);
            status = STATUS_OPEN;
            setUpAnimation();
            startUpward(STATUS_OPEN);
        }
    }


    /**
     * Reverses the opening animation for the same orientation; the matching onAnimationEnd hides
     * the bars and removes the slice.
     */
    private void startAnimationClose() {
        isAnimationOpen = false;
        if (orientation == ORI_DOWN) {

            // A panel that opened downward closes with the up animation, going back from yPos +
            // panel height to yPos, so isUpFrame becomes true even though the panel was below.
            upwardFrame = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, yPos + mtranslationBarHeight
                            + mIdentificationBarHeight, Animation.ABSOLUTE, yPos);
            status = STATUS_CLOSE;
            setUpAnimation();
            startUpward(STATUS_CLOSE);

        } else {

            downwardFrame = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, -mtranslationBarHeight
                            - mIdentificationBarHeight, Animation.ABSOLUTE, 0);
            status = STATUS_CLOSE;
            setUpAnimation();
            startDownward(STATUS_CLOSE);
        }
    }


    public void setListener(TouchListener listener){
        this.mTouchListener = listener;
    }

    /**
     * The default FrameLayout pass runs first; the bars and arrow are then moved to their panel
     * positions only while CaptureActivity.mInAniview is set.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {


        super.onLayout(changed, left, top, right, bottom);

        AppUtil.LOGD(TAG, "------------------------------------------------------");
        AppUtil.LOGD(TAG, "onlayout() left:"+left+" top:"+top+"right"+right+"bottom"+bottom);

        if(CaptureActivity.mInAniview) {

            layout(false);
        }
    }

    /**
     * Places the children by hand, overriding FrameLayout's positions. The boolean argument does
     * not change the result.
     */
    public void layout(boolean startAnimation) {
        // For example, a 100 px mask panel and a 60 px title bar give a left edge of 160. On a
        // 1280 px screen the right edge is 1280 - 80 = 1200.
        int mLeftWidth = mMaskPanelWidth + mTitleBarWidth;
        int mRightWidth = this.getResources().getDisplayMetrics().widthPixels - (mLeftWidth/2);
        AppUtil.LOGD("AnimationView", "layout() right:"+ mRightWidth);
        // Resets any scrolling left from the previous translation so a new result starts at its
        // first line.
        translationBar.scrollTo(0, 0);


        AppUtil.LOGD(TAG, "layout() xPos:"+xPos);
        // Upward case: identification bar on top, translation bar ending at yPos, and the arrow
        // just below yPos pointing at the selection.
        if(isUpFrame) {
            AppUtil.LOGD(TAG, "isUp");

            AppUtil.LOGD(TAG, "identificationBar.onlayout() left:"+(LEFT_WIDTH+MIDDLE_VIEW_MARGIN)+" top:"+(yPos-80)+" right"+(imageOrigin.getWidth() - RIGHT_WIDTH - MIDDLE_VIEW_MARGIN)+" bottom:"+(yPos - 40));
            identificationBar.layout(mLeftWidth, yPos - mIdentificationBarHeight - mtranslationBarHeight, mRightWidth, yPos - mtranslationBarHeight);
            translationBar.layout(mLeftWidth, yPos - mtranslationBarHeight, mRightWidth, yPos);
            // The options row is right-aligned and starts 6 dp above the translation bar. With 320
            // px options and 120 px padding at density 2, it spans x 760 to 1200.
            linearLayout_transOption.layout(mRightWidth - TRANS_OPTIONS_MARGIN_WIDTH - RIGHT_PADDING, yPos - mtranslationBarHeight - TRANS_OPTIONS_MARGIN, mRightWidth, yPos);
            signal.layout(xPos, yPos, xPos+mArrowWidth, yPos+mArrowHeight);

        } else {
            AppUtil.LOGD(TAG, "isDown");

            AppUtil.LOGD(TAG, "identificationBar.onlayout() left:"+(LEFT_WIDTH+MIDDLE_VIEW_MARGIN)+" top:"+yPos+" right"+(imageOrigin.getWidth() - RIGHT_WIDTH - MIDDLE_VIEW_MARGIN)+" bottom:"+(yPos + 40));

            // Downward case: bars stacked from yPos down, with the arrow occupying the rows just
            // above yPos.
            identificationBar.layout(mLeftWidth, yPos, mRightWidth, yPos + mIdentificationBarHeight);
            translationBar.layout(mLeftWidth, yPos+mIdentificationBarHeight, mRightWidth, yPos+mIdentificationBarHeight+mtranslationBarHeight);
            linearLayout_transOption.layout(mRightWidth - TRANS_OPTIONS_MARGIN_WIDTH - RIGHT_PADDING,
                    yPos+mIdentificationBarHeight-TRANS_OPTIONS_MARGIN, mRightWidth, yPos+mIdentificationBarHeight+mtranslationBarHeight);
            signal.layout(xPos, yPos-mArrowHeight, xPos+mArrowWidth, yPos);


        }
    }


    public void SetresumeStatus(boolean flag){
        isResume = flag;
    }

    /**
     * y is a bitmap row. PART_ABOVE returns rows 0 to y-1 and PART_BELOW returns rows y to the
     * end.
     */
    private Bitmap getSeperateView(int y, int part) {
        Bitmap animation = null;

        // 修正坐标
        // A cut at or below the last row takes the whole bitmap as the upper part.
        if ((mBitmap.getHeight()-y)<=0) {
            part = PART_ABOVE;
            y = mBitmap.getHeight();
        }
        // After the clamp, a cut at row 500 in a 480-row bitmap returns all 480 rows as the upper
        // part.
        if (part == PART_ABOVE) { //动画上方

            animation = Bitmap.createBitmap(mBitmap, 0, 0,
                    mBitmap.getWidth(), y);
        } else if (part == PART_BELOW) {  //动画下方

            // For example, a 480-row bitmap cut at row 130 gives a 350-row slice starting at row
            // 130.
            animation = Bitmap.createBitmap(mBitmap, 0, y,
                    mBitmap.getWidth(), (mBitmap.getHeight() - y));
        }
        return animation;
    }

    /**
     * Both orientations use the same fill-parent parameters; FIT_START draws the slice from the
     * top-left, and the open animation's offsets move it to its place.
     */
    private void setImageAnimation(Bitmap bm) {
        LayoutParams layout;
        if (orientation == ORI_DOWN) {

            layout = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT,Gravity.CENTER_HORIZONTAL);
        } else {

            layout = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT,Gravity.CENTER_HORIZONTAL);
        }

        imageAnimation.setImageBitmap(bm);
        imageAnimation.setVisibility(INVISIBLE);
        // Added last, so the slice draws above the image, bars and box; animateFrame only gets
        // here while the slice has no parent, so it is never added twice.
        addView(imageAnimation,layout);
    }

    /**
     * Records the status and direction before starting, because the listeners and layout() read
     * them.
     */
    private void startUpward(int s) {
        status = s;
        isUpFrame = true;
        AppUtil.LOGD(TAG, "startUpward()");
        imageAnimation.startAnimation(upwardFrame);
    }

    private void startDownward(int s) {
        status = s;
        isUpFrame = false;
        AppUtil.LOGD(TAG, "startDownward()");
        imageAnimation.startAnimation(downwardFrame);
    }

    public int getStatus() {
        return this.status;
    }

    /**
     * Pivot at the origin, so bitmap (0,0) stays at view (0,0); this replaces any earlier matrix.
     */
    public void setScale(float scale){

        mMatrix.setScale(scale, scale, 0,0);
    }

    //初始化AnimationView
    private void initView(Context context) {
        // Children are added in drawing order: image, identification bar, translation bar, options
        // row, arrow, box. The slice is appended later and draws on top.
        mMatrix = new Matrix();

        Resources resources = this.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        density = dm.density;

        LEFT_WIDTH = (int) (50 * density);
        RIGHT_WIDTH = (int) (60 * density);
        RIGHT_PADDING = (int) (60 * density);
        MIDDLE_VIEW_MARGIN = (int) (10 * density);
        TRANS_OPTIONS_MARGIN = (int) (6 * density);

        // The options row's reserved width is 160 dp, so 320 px at density 2.
        TRANS_OPTIONS_MARGIN_WIDTH = (int) (160 * density);
        // The down arrow's intrinsic size is used for both arrow images and for the arrow's layout
        // box.
        mArrowWidth = getResources().getDrawable(R.drawable.dict_customcamera_arrow_below)
                .getIntrinsicWidth();
        mArrowHeight = getResources().getDrawable(R.drawable.dict_customcamera_arrow_below)
                .getIntrinsicHeight();
        mtranslationBarHeight = (int) (40 * density);
        mIdentificationBarHeight = (int) (30 * density);
        mMaskPanelWidth = context.getResources().getDimensionPixelSize(R.dimen.capture_maskpanel_width);
        mTitleBarWidth = context.getResources().getDimensionPixelSize(R.dimen.capture_titlebar_width);
        imageOrigin = new DrawImageView(context);
        imageOrigin.setDrawingCacheEnabled(true);

        mDoorView = new ChooseTextView(context);
        mDoorView.init();
        // The gap between the selection and the panel is the box image's height, taken after
        // init() loads it.
        mDoorViewHeight = mDoorView.getBitmapHeight();

        AppUtil.LOGD("Init_Height", Integer.toString(mDoorViewHeight) );

        mMagnifierView = new MagnifierView(context);
        mMagnifierView.setVisibility(INVISIBLE);
        imageAnimation = new ImageView(context);
        imageAnimation.setScaleType(ImageView.ScaleType.FIT_START);
        imageAnimation.setVisibility(INVISIBLE);
        isButtonPresseed = false;
        identificationBar = new TextView(context);
        identificationBar.setVisibility(INVISIBLE);
        identificationBar.setText(null);
        identificationBar.setBackgroundResource(R.drawable.dict_customcamera_holdonresult_background_up);
        identificationBar.setTextColor(Color.WHITE);
        translationBar = new TextView(context);
        translationBar.setVisibility(INVISIBLE);
        translationBar.setGravity(Gravity.CENTER_VERTICAL);
        translationBar.setText(null);
        translationBar.setBackgroundResource(R.drawable.dict_customcamera_holdonresult_background_below);
        translationBar.setMaxLines(2);
        // Two lines at most, with scrolling, so a long translation scrolls inside the 40 dp bar
        // instead of growing it.
        translationBar.setMovementMethod(ScrollingMovementMethod.getInstance());
        translationBar.setVerticalScrollBarEnabled(true);
        translationBar.setTextColor(Color.WHITE);
        translationBar.setScrollBarStyle(TextView.SCROLLBARS_INSIDE_INSET);

        mAddBtn = new ImageButton(context);
        mAddBtn.setBackgroundResource(R.drawable.btn_dict_customcamera_panel_addword);
        // Ids are fixed constants so each button can be told apart.
        mAddBtn.setId(ANIMATION_ADD);
        mAddBtn.setOnClickListener(mAddListener);
        mAddBtn.setPadding(0, 0, 0, 5);

        mShareBtn = new ImageButton(context);
        mShareBtn.setBackgroundResource(R.drawable.btn_dict_customcamera_panel_share);
        mShareBtn.setId(ANIMATION_SHARE);
        mShareBtn.setOnClickListener(mShareListener);
        mShareBtn.setPadding(0, 0, 0, 5);

        mMoreBtn = new ImageButton(context);
        mMoreBtn.setBackgroundResource(R.drawable.btn_dict_customcamera_panel_detail);
        mMoreBtn.setId(ANIMATION_MORE);
        mMoreBtn.setOnClickListener(mMoreListener);
        mMoreBtn.setPadding(0, 0, 0, 5);

        mNewWordBtn = new ImageButton(context);
        mNewWordBtn.setBackgroundResource(R.drawable.dict_btn_background_new_words_holo_dark);
        mNewWordBtn.setId(ANIMATION_NEW_WORD);
        mNewWordBtn.setOnClickListener(mNewWordListener);
        mNewWordBtn.setPadding(0, 0, 0, 5);

        linearLayout_transOption = new LinearLayout(context);
        linearLayout_transOption.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout_transOption.setVisibility(INVISIBLE);
        LinearLayout.LayoutParams lp_buttons = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Buttons appear left to right as detail, add, share, new words.
        linearLayout_transOption.addView(mMoreBtn, lp_buttons);
        linearLayout_transOption.addView(mAddBtn, lp_buttons);
        linearLayout_transOption.addView(mShareBtn, lp_buttons);
        linearLayout_transOption.addView(mNewWordBtn, lp_buttons);
        linearLayout_transOption.setGravity(Gravity.CENTER_VERTICAL);
        isAnimationOpen = false;

        signal = new ImageView(context);
        signal.setImageResource(R.drawable.dict_customcamera_arrow_up);
        signal.setLayoutParams(new LayoutParams(mArrowWidth, mArrowHeight));
        signal.setVisibility(INVISIBLE);

        shutDown = new Button(context);
        shutDown.setVisibility(INVISIBLE);
        shutDown.setBackgroundResource(com.pelrofen.appstar.R.drawable.icon);
        shutDown.setHeight(20);
        shutDown.setWidth(20);
        shutDown.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                AppUtil.LOGI("Close", "Close2");
                startAnimationClose();
            }
        });

        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT,Gravity.CENTER_HORIZONTAL);

        this.addView(imageOrigin, lp);
        this.addView(identificationBar);

        // The translation bar's width leaves room for the options row, its padding and the left
        // panels. For example, 1280 - 320 - 120 - 100 - 60 = 680 px wide, and 80 px high at
        // density 2.
        LayoutParams params = new LayoutParams((int)(this.getResources().getDisplayMetrics().widthPixels - TRANS_OPTIONS_MARGIN_WIDTH - RIGHT_PADDING - mMaskPanelWidth - mTitleBarWidth), mtranslationBarHeight);

        this.addView(translationBar, params);
        this.addView(linearLayout_transOption);
        this.addView(signal);
        this.addView(mDoorView);

        identificationBar.setPadding(30, 5, 0, 0);
        translationBar.setPadding(30, 2, 10, 0);
        linearLayout_transOption.setPadding(0, 7, 0, 0);

        getImageOriginLeft();
        getImageOriginTop();

        // Zero-length placeholders so animateFrame's hasStarted checks pass before the first real
        // animation exists.
        upwardFrame = new TranslateAnimation(0f, 0f, 0f, 0f);
        downwardFrame = new TranslateAnimation(0f, 0f, 0f, 0f);
    }

    /**
     * Configures both current animations, although only one is started, so it must run after the
     * new object is built and status is set. fillAfter keeps the slice at its end offset, which
     * holds the gap open while the panel shows.
     */
    public void setUpAnimation() {
        // 上
        upwardFrame.setDuration(300L);// 设置动画持续时间
        upwardFrame.setFillAfter(true);//设置动画结束后的状态，参数为true时，动画结束后保持结束时的状态
        // Fill-before is enabled only for opening, so the slice sits at its start offset from the
        // first frame.
        if(status == STATUS_OPEN){
            upwardFrame.setFillBefore(true);
            upwardFrame.setFillEnabled(true);
        }

        upwardFrame.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimationRunning = false;
                // Re-places the bars once motion stops; for a close, everything is then hidden and
                // the slice removed, which returns animateFrame to its opening branch.
                layout(false);

                if(status == STATUS_CLOSE){

                    AppUtil.LOGD("AnimationView", "upwardFrame STATUS_CLOSE");
                    identificationBar.setVisibility(INVISIBLE);
                    translationBar.setVisibility(INVISIBLE);
                    linearLayout_transOption.setVisibility(INVISIBLE);
                    setButtonVisiable(INVISIBLE);
                    signal.setVisibility(INVISIBLE);
                    shutDown.setVisibility(INVISIBLE);
                    removeView(imageAnimation);

                } else {
                    AppUtil.LOGD("AninaEnd", "");
                    AppUtil.LOGD("AnimationView", "upwardFrame");
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

                // Opening reveals the bars, buttons and arrow at the start, so they become visible
                // while the slice is still moving.
                isAnimationRunning = true;

                if(status == STATUS_OPEN){
                    AppUtil.LOGD("AnimationView", "upwardFrame STATUS_OPEN");

                    identificationBar.setVisibility(VISIBLE);
                    translationBar.setVisibility(VISIBLE);
                    linearLayout_transOption.setVisibility(VISIBLE);

                    AppUtil.LOGD("AnimationView", "--------------STATUS_OPEN-------------");
                    AppUtil.LOGD("AnimationView", "ypos:" + Integer.toString(yPos));
                    AppUtil.LOGD("AnimationView", "imageOrigin width:" + Integer.toString(imageOrigin.getWidth()));
                    AppUtil.LOGD("AnimationView", "identificationBar height:" + Integer.toString(identificationBar.getHeight()));
                    AppUtil.LOGD("AnimationView", "translationBar height:" + Integer.toString(translationBar.getHeight()));

                    setButtonVisiable(VISIBLE);
                    signal.setVisibility(VISIBLE);
                    shutDown.setVisibility(VISIBLE);
                    imageAnimation.setVisibility(VISIBLE);
                    layout(true);

                } else{
                    AppUtil.LOGD("AnimationView", "upwardFrame");
                }
            }
        });

        // 下
        downwardFrame.setDuration(300L);
        // Same settings as the upward animation, with listeners that behave the same way.
        downwardFrame.setFillAfter(true);
        if(status == STATUS_OPEN){
            downwardFrame.setFillBefore(true);
            downwardFrame.setFillEnabled(true);
        }

        downwardFrame.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {

                layout(false);
                isAnimationRunning = false;
                if(status == STATUS_CLOSE){

                    AppUtil.LOGD("AnimationView", "downwardFrame STATUS_CLOSE");
                    AppUtil.LOGD("AninaEnd", "");
                    identificationBar.setVisibility(INVISIBLE);
                    translationBar.setVisibility(INVISIBLE);
                    linearLayout_transOption.setVisibility(INVISIBLE);
                    setButtonVisiable(INVISIBLE);
                    signal.setVisibility(INVISIBLE);
                    shutDown.setVisibility(INVISIBLE);
                    removeView(imageAnimation);

                } else {
                    AppUtil.LOGD("AninaEnd", "");
                    AppUtil.LOGD("AnimationView", "downwardFrame");
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

                isAnimationRunning = true;
                if(status == STATUS_OPEN){
                    AppUtil.LOGD("AnimationView", "downwardFrame STATUS_OPEN");
                    AppUtil.LOGD("yPos", Integer.toString(yPos));
                    AppUtil.LOGD("width", Integer.toString(imageOrigin.getWidth()));
                    AppUtil.LOGD("addtop", Integer.toString(mAddBtn.getTop()));

                    identificationBar.setVisibility(VISIBLE);
                    translationBar.setVisibility(VISIBLE);
                    linearLayout_transOption.setVisibility(VISIBLE);

                    setButtonVisiable(VISIBLE);
                    signal.setVisibility(VISIBLE);
                    shutDown.setVisibility(VISIBLE);
                    imageAnimation.setVisibility(VISIBLE);
                    layout(true);


                } else {
                    AppUtil.LOGD("AnimationView", "downwardFrame");
                }
            }
        });
    }
    /**
     * Requires both texts to be non-empty. It queries the content provider for a row with the same
     * word and translation; a match shows add_fail. Otherwise it inserts the pair with the task's
     * source language and LanguageSetting's second language.
     */
    View.OnClickListener mAddListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            String result = translationBar.getText().toString();
            String mTextTyped = identificationBar.getText().toString();
            Context CaptureContext = getContext();
            // getText().toString() gives an empty string rather than null for a cleared TextView,
            // so the length check is what rejects it.
            if(null == mTextTyped || mTextTyped.length() == 0) {
                showToast(R.string.noword);
                return;
            }

            if(null == result || result.length() == 0) {
                showToast(R.string.notranslateresult);
                return;
            }

            String[] PROJECTION = new String[] {
                    "_id", "word",
                    "translate",
            };

            String where = "word=? and translate =?";

            String[] whereArgs = new String[] {
                    mTextTyped, result
            };

            Cursor mCamdictCursor = CaptureContext.getContentResolver().query(
                    CaptureActivity.CONTENT_URI, PROJECTION, where, whereArgs,
                    null);

            // A null cursor is treated like no match, so the word gets inserted.
            if (mCamdictCursor != null && mCamdictCursor.getCount() != 0) {
                Toast.makeText(CaptureContext, R.string.add_fail, Toast.LENGTH_SHORT).show();
            } else {
                ContentValues values = new ContentValues();
                values.put("word", mTextTyped);
                values.put("translate", result);
                values.put("translate_from", mTranslateTask.getFrom());
                String to = LanguageSetting.getSecond();
                values.put("translate_to", to);
                CaptureContext.getContentResolver().insert(
                        CaptureActivity.CONTENT_URI, values);
                Toast.makeText(CaptureContext, R.string.add_success, Toast.LENGTH_SHORT).show();
            }
            // The cursor is closed on both paths, but not on the early returns, which happen
            // before it is opened.
            if (mCamdictCursor != null) mCamdictCursor.close();	
            
        }
    };
    /**
     * Requires both texts and shares them as one plain-text string, word and translation joined by
     * a colon (for example "apple:pomme"), through the system chooser.
     */
    View.OnClickListener mShareListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            isButtonPresseed = true;
            String result = translationBar.getText().toString();
            String mTextTyped = identificationBar.getText().toString();
            Context CaptureContext = getContext();
            if(null == mTextTyped || mTextTyped.length() == 0) {
                showToast(R.string.noword);
                return;
            }

            if(null == result || result.length() == 0) {
                showToast(R.string.notranslateresult);
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, new StringBuilder().append(mTextTyped).append(":")
                    .append(translationBar.getText().toString()).toString());
            intent.setType("text/plain");
            CaptureContext.startActivity(Intent.createChooser(intent,
                    CaptureContext.getString(R.string.share_by)));
        }
    };
    /**
     * Only the word has to be non-empty; the detail screen gets the word, the translation (which
     * may be empty) and the task's real source and target languages.
     */
    View.OnClickListener mMoreListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            isButtonPresseed = true;
            String mTextTyped = identificationBar.getText().toString();
            String result = translationBar.getText().toString();
            Context CaptureContext = getContext();
            if(null == mTextTyped || mTextTyped.length() == 0) {
                showToast(R.string.noword);
                return;
            }

            Intent intent = new Intent(CaptureContext, DictViewActivity.class);
            intent.putExtra("word", identificationBar.getText().toString());
            intent.putExtra("translate", translationBar.getText().toString());
            // Uses getRealFrom here, while the add button stores getFrom.
            intent.putExtra("translate_from", mTranslateTask.getRealFrom());
            intent.putExtra("translate_to", mTranslateTask.getTo());
            CaptureContext.startActivity(intent);
        }
    };
    /**
     * Opens the history screen with the flag that selects its new-words list; it needs no
     * recognized text.
     */
    View.OnClickListener mNewWordListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Context CaptureContext = getContext();

            //查询单词库
            Intent i = new Intent(CaptureContext, HistroyActivity.class);
            i.putExtra("is_shengci_shown", true);
            CaptureContext.startActivity(i);
        }
    };

    /**
     * Image child that takes all touches: taps before recognition, drags of the box edges after
     * it, and optional underline and magnifier gestures.
     */
    public class DrawImageView extends ImageView{

        private boolean isMoving = false;
        private Rect mRect = null;
        private int mCorX;
        private int mCorY;
        float preX = 0;
        float preY = 0;
        /**
         * Hold state for the underline gesture: isStop marks a pause, beginStop* hold where it
         * started, and isLineShow turns on after a pause longer than one second.
         */
        private boolean isStop = false;
        private boolean isLineShow = false;
        private boolean isMagShow;
        long beginTime;
        long beginStopTime;
        int beginX;
        int beginY;
        int beginStopX;
        int beginStopY;
        float floatX;
        float floatY;
        long endTime ;
        int rectX ;
        int rectY ;
        int rectendX ;
        private boolean clearPath = false;
        private boolean isInExpain = false;
        /**
         * True while the recognized box is shown; it enables edge-drag detection on ACTION_DOWN
         * and the box branch on ACTION_UP.
         */
        public boolean isDoorShow = false;
        private Rect mRectLeft;
        private Rect mRectRight;
        private Bitmap mLeftDoor;
        private Bitmap mRightDoor;
        private Paint mPaint1;
        private Paint mPaintBack;
        private Paint mLinePaint;
        private boolean isDragleft;
        private boolean isDragRight;
        private boolean isShowing;

        public DrawImageView(Context context) {

            super(context);
            AppUtil.LOGI("Msg", "DrawImageView");
            mLeftDoor = BitmapFactory.decodeResource(getResources(), R.drawable.sperator);
            mRightDoor = BitmapFactory.decodeResource(getResources(), R.drawable.sperator);
            mPaint1 = new Paint();
            mPaintBack = new Paint();
            mLinePaint = new Paint();
            mLinePaint.setAntiAlias(true);
            mLinePaint.setColor(0xFF0000FF);
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setStrokeJoin(Paint.Join.ROUND);
            mLinePaint.setStrokeCap(Paint.Cap.ROUND);
            mLinePaint.setStrokeWidth(4);
            mPath = new Path();

            mPaintBack.setColor(0x8000FF00);

            isDragleft = false;
            isDragRight = false;
            isShowing = false;
            // These are the outer view's fields; they are reset here because the outer initView
            // builds this view.
            mRegSucess = false;
            isTaped = false;
            this.setVisibility(View.VISIBLE);


        }

        @Override
        public void setImageBitmap(Bitmap bm) {
            super.setImageBitmap(bm);
        }

        /**
         * An x of -1 clears mRect and redraws; any other x stores the coordinates and redraws.
         */
        public void initView(int x, int y){

            if(-1 != x ){ // 返回结果成功
                this.setVisibility(View.VISIBLE);

                isShowing = true;
                mCorX = x;
                mCorY = y;

                AppUtil.LOGD("Init", "initview");
                this.invalidate();
            } else { //清屏
                mRect = null;

                this.invalidate();

            }

        }
        

        // 判断点击事件是否在细分框选择区内
        public boolean isInside(float x,float y){

            // Tests the box rectangle with 5 px of slack on every side; points exactly on the
            // widened edge count as outside.
            if(mDoorView.mRect.top - 5 < y
                    && mDoorView.mRect.bottom + 5 > y
                    && mDoorView.mRect.left - 5 < x
                    && mDoorView.mRect.right + 5> x) {

                return true;
            } else {

                return false;
            }
        }


        /**
         * 判断点击事件是否在左侧门内
         * @param x x坐标
         * @param y y坐标
         * @return true 是 false 否
         */

        private boolean isInLeftEdge(float x, float y) {
            // Inside when within the left 30 px strip of mRect, widened by 5 px on each side.
            if(mRect.top - 5 < y
                    && mRect.bottom + 5 > y
                    && mRect.left - 5 < x
                    && mRect.left + 30 + 5> x) {

                return true;
            } else {

                return false;
            }
        }

        /**
         * 判断点击事件是否在右侧门内
         * @param x x坐标
         * @param y y坐标
         * @return true 是 false 否
         */
        private boolean isInRightEdge(float x, float y) {
            // Mirror of the left test: the right 30 px strip of mRect, widened by 5 px.
            if(mRect.top - 5 < y
                    && mRect.bottom + 5 > y
                    && mRect.right - 30 - 5 < x
                    && mRect.right + 5> x) {

                return true;
            } else {

                return false;
            }


        }


        /**
         * True when y falls on either bar's rows, whatever the x, or the point is inside the box.
         */
        private boolean isInExplainationErea(float x,float y) {
            if(isYInView((int)y, translationBar, identificationBar) || isInside(x, y)){
                return true;
            } else {
                return false;
            }
        }


        public void show() {
            setVisibility(View.VISIBLE);
        }

        public void dismiss() {
            setVisibility(View.INVISIBLE);
        }



        @Override
        public boolean onTouchEvent(MotionEvent event) {
        	
            // point becomes bitmap coordinates for the listener, while floatX/floatY keep raw view
            // coordinates for the box, which lives in view space.
            float[] point = new float[] {
                    event.getX(), event.getY()
            };

            Matrix m = new Matrix();


            AppUtil.LOGD("AnimationView", "onTouchEvent() mMatrix:"+mMatrix.toShortString());
            mMatrix.invert(m);
            m.mapPoints(point);

            int x = (int) point[0];
            int y = (int) point[1];
            floatX = (int)event.getX();
            floatY = (int)event.getY();

            switch (event.getAction()) {

			// Records the gesture start. With the box shown, a press on its left or right drag
			// handle starts an edge drag; a press inside the box is consumed right away.
			case MotionEvent.ACTION_DOWN:
				AppUtil.LOGI("DragView", "Dragtouch:down");

				beginTime = System.currentTimeMillis();
				beginStopTime = System.currentTimeMillis();
				beginX = x;
				preX = (int) point[0];
				preY = (int) point[1];
				beginY = y;
				beginStopX = x;
				beginStopY = y;
				isStop = false;
				isSlip = false;

				if (isDoorShow) {
					AppUtil.LOGD("DragViewDown", "i");
					if (mDoorView.isInLeftDrag(event.getX(), event.getY())) {
						isDragleft = true;
						AppUtil.LOGD("DragView", "Dragtouch:Left");
					} else if (mDoorView.isInRightDrag(event.getX(),
							event.getY())) {
						isDragRight = true;
						AppUtil.LOGD("DragView", "Dragtouch:Right");
					} else {
						if (isInside(event.getX(), event.getY())) {
							AppUtil.LOGD("DragView", "inExplainErea");

							return true;

						}

						else {
							AppUtil.LOGD("DragView", "Dragtouch:ALLnot");
							isDragleft = false;
							isDragRight = false;
						}
					}
				}
				break;

			// While the box is shown and recognized, only an edge drag is handled; any other move
			// returns false.
			case MotionEvent.ACTION_MOVE:
				AppUtil.LOGI("DragViewMove", Float.toString(Math.abs(preX
						- point[0])));
				preX = point[0];
				preY = point[1];
				if (mRegSucess && isDoorShow) {

					if (isDragRight) {
						// Keeps the box at least 30 px wide: with left 100 and right 300, dragging
						// the right edge to 110 clamps it to 130.
						if (floatX < mDoorView.mRect.left + 30) {
							floatX = mDoorView.mRect.left + 30;
						}

						mDoorView.update(new RectF(mDoorView.mRect.left,
								mDoorView.mRect.top, floatX,
								mDoorView.mRect.bottom));

					} else if (isDragleft) {
						if (floatX > mDoorView.mRect.right - 30) {
							floatX = mDoorView.mRect.right - 30;
						}

						mDoorView.update(new RectF(floatX,
								mDoorView.mRect.top, mDoorView.mRect.right,
								mDoorView.mRect.bottom));

						AppUtil.LOGD("top", Integer.toString(mDoorView.getTop()));
						AppUtil.LOGD("Right",
								Integer.toString(mDoorView.getRight()));
					} else {
						return false;
					}

				} else {
					// Magnifier path: after 300 ms, a pause starts the stop timer, and a pause of
					// more than 1000 ms switches to drawing the underline from the pause point.
					if (is_magnifierNeeded) {
						if (System.currentTimeMillis() - beginTime > 300) {
							if (isLineShow) {
								drawUnderline(beginStopX, beginStopY, x,
										beginStopY);
								mMagnifierView.setImage(this.getDrawingCache(),
										new RectF(x - 60, beginStopY - 60,
												x + 60, beginStopY + 60));
								invalidate(beginStopX - 10,
										beginStopY - 10, x + 10,
										beginStopY + 10);
							}

							else {
								if (Math.abs(preX - x) < 0.8
										&& Math.abs(preY - y) < 0.8) {
									if (!isStop) {
										beginStopTime = System
												.currentTimeMillis();

										isStop = true;
										beginStopX = x;
										beginStopY = y;
										isMagShow = true;
									} else {
										if (System.currentTimeMillis()
												- beginStopTime > 1000) {
											isLineShow = true;
										}
									}

								} else {
									isMagShow = true;
									isStop = false;
								}

							}
						}

					}

				}
				break;

			// Runs in order: underline finish, magnifier dismissal, underline report, tap report
			// before recognition, then box handling after recognition. Each drag flag is cleared
			// at the end.
			case MotionEvent.ACTION_UP:
				if (is_drawLineNeeded) {

					if (isSlip) {
						animateFrame((int) event.getX(), (int) event.getY(),
								mDoorViewHeight);
						isSlip = false;

						// 划线结束后，清屏
						clearPath = true;
						mPath.moveTo(0, 0);
						mPath.lineTo(0, 0);

						// Repaints the old underline's span with 10 px of margin.
						invalidate(new Rect(rectX - 10,
								rectY - 10, rectendX + 10,
								rectY + 10));
						mMagnifierView.setImage(
								mBitmap,
								new RectF(getLeft(), getTop(), getRight(),
										getBottom()));
					}

				}
				if (is_magnifierNeeded) {
					if (isMagShow) {
						isMagShow = false;
						mMagnifierView.setVisibility(INVISIBLE);

					}
				}
				if (is_drawLineNeeded) {
					if (isLineShow) {
						isSlip = true;
						// Reports a horizontal line from the pause point to the release x, all at
						// the pause row, in bitmap coordinates.
						mTouchListener.onSlip(beginStopX, beginStopY, x,
								beginStopY);
						rectX = beginStopX;
						rectY = beginStopY;
						rectendX = x;
						animateFrame((int) event.getX(), (int) event.getY(),
								mDoorViewHeight);
						isLineShow = false;

					}
				}

				// Before recognition, every release is a tap: the bitmap point goes to the
				// listener, and the raw x is kept for the arrow.
				if (!mRegSucess) {
					isTaped = true;

					AppUtil.LOGD("tapX", Integer.toString(x));
					AppUtil.LOGD("tapY", Integer.toString(y));

					mTouchListener.onTap(x, y);
					finishMx = event.getX();
					finishMy = y;
				}
				if (mRegSucess && isTaped && isDoorShow) {

					// A release on the panel or the box keeps the panel. If an edge was dragged,
					// the new box is mapped back through the inverse matrix and reported as a slip
					// in bitmap coordinates.
					if (isInExplainationErea(event.getX(), event.getY()) || isDragleft
							|| isDragRight) {
						if (isDragleft || isDragRight) {
							isSlip = true;

							Matrix inverseMatrix = new Matrix();
							mMatrix.invert(inverseMatrix);
							RectF preivewRectF = new RectF(mDoorView.mRect);
							inverseMatrix.mapRect(preivewRectF);

							mTouchListener.onSlip((int) preivewRectF.left,
									(int) preivewRectF.top,
									(int) preivewRectF.right,
									(int) preivewRectF.bottom);
						}
						AppUtil.LOGD("DragViewDown", "2");
						isDragleft = false;
						isDragRight = false;

						return true;
					}

					else {
						AppUtil.LOGD("DragViewDown", "1");
						// A release elsewhere goes to animateFrame, which closes an open panel
						// when y is outside the bars.
						animateFrame((int) event.getX(), (int) event.getY(),
								mDoorViewHeight);
					    AppUtil.LOGD("height", Integer.toString(mDoorViewHeight));
					}

				}
				isDragleft = false;
				isDragRight = false;
				break;
			default:
				break;
			}
            // Consumes every event so that ACTION_MOVE and ACTION_UP keep arriving for the
            // gesture.
            return true;


        }

        public void setDoorView(boolean b) {
            isDoorShow = b;

        }

        /**
         * Rebuilds the path as one segment and repaints its x span plus 10 px, with 40 px above
         * and below; endpoints within 1 px horizontally trigger no repaint.
         */
        private void drawUnderline(float x,float y,float endX,float endY){

            mPath.reset();
            mPath.moveTo(x, y);
            mPath.lineTo(endX,endY);
            if(x > endX && x - endX > 1){
                invalidate(new Rect((int)endX-10,(int)endY-2*20,(int)x+10,(int)endY+2*20));
            }else if(x < endX && endX - x > 1){
                invalidate(new Rect((int)x-10,(int)endY-2*20,(int)endX+10,(int)endY+2*20));
            }
        }
        @Override
        public Bitmap getDrawingCache() {
            return super.getDrawingCache();
        }


		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			AppUtil.LOGI("Msg", "ondraw");

			// The path is drawn only while the underline gesture is active.
			if (isLineShow) {
				canvas.drawPath(mPath, mLinePaint);
			}
		}

        /**
         * Hides the box state and marks recognition as not done, so the next release is treated as
         * a new tap.
         */
        public void clear(){
			isDoorShow = false;
			mRegSucess = false;
		}

	}
}
