/*
 * Renders a step-by-step brick building guide with Rajawali: it loads a packed model, shows the
 * parts of each step, and animates parts flying into place with click sounds. The model's groups
 * sit under a chain of containers (layerMove, then layerScale, layerRotate, layerModel,
 * modelMain), so offset, user zoom, view rotation, per-step scale and centering can each be
 * tweened on their own. Navigation goes through setCurrentStep, which sets part visibility, queues
 * AnimateItems, and enters a sub model or returns to its parent using two parallel stacks.
 * onRenderFrame advances the TweenManager, and processPartAnimation starts the next queued item
 * only when no tween is running, so queued animations play strictly one after another. Scene
 * changes made outside the render loop are wrapped in synchronized blocks on the renderer, the
 * same lock onRenderFrame holds while drawing.
 */
package com.melribex.brickguide.model.render;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Cubic;
import aurelienribon.tweenengine.equations.Sine;

import com.melribex.brickguide.R;
import com.melribex.brickguide.model.loader.BgmLoader;
import com.melribex.brickguide.model.loader.Model3D;
import com.melribex.brickguide.model.loader.PackedFileLoader;
import com.melribex.brickguide.model.loader.Part3D;
import com.melribex.brickguide.model.loader.Step3D;
import com.melribex.brickguide.ui.model.ModelViewActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.microedition.khronos.opengles.GL10;

import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.lights.ALight;
import org.rajawali3d.lights.DirectionalLight;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.math.MathUtil;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.primitives.Plane;
import org.rajawali3d.renderer.Renderer;

public class ModelRenderer extends Renderer {
    private static final String TAG = "ModelRenderer";
    /**
     * Degrees of Z rotation given to layerScale in initScene and to every parked parent group in
     * pushCurrentModel, so both carry the same base tilt.
     */
    private static final int INIT_VIEW_ANGLE = 60;
    /**
     * Speed values multiply insert-animation durations in addPartInsertAnimation, so a larger
     * value is slower: SPEED_FAST (1) keeps a 0.5 s insert at 0.5 s, SPEED_SLOW (3) stretches it
     * to 1.5 s.
     */
    public static final int SPEED_NORMAL = 2;
    private static final int SPEED_FAST = 1;
    public static final int SPEED_SLOW = 3;
    /**
     * Innermost container holding the current model's opaque and transparent groups; its position
     * is set to minus the current step's center so that center sits at the origin.
     */
    private Object3D modelMain = new Object3D();
    /**
     * Carries the model or step scale multiplied by mAspectRatioFactor; setScale and
     * pushCurrentModel read its X scale back.
     */
    private Object3D layerModel = new Object3D();
    /**
     * Outermost container and the only one added to the scene directly; its position is saved into
     * curPosition when a sub model is entered.
     */
    public Object3D layerMove = new Object3D();
    /**
     * User zoom layer read by getScale and clamped by setScale; it also carries the
     * INIT_VIEW_ANGLE Z rotation.
     */
    private Object3D layerScale = new Object3D();
    /**
     * Receives view rotations through ModelRotator tweens; its orientation is saved into
     * curOrientation when a sub model is entered.
     */
    public Object3D layerRotate = new Object3D();
    private Model3D mCurrentModel = null;
    private Handler mHandler = null;
    private int mScreenHeight = 0;
    private int mScreenWidth = 0;
    /**
     * Advanced only from onRenderFrame; its running-tween count gates processPartAnimation.
     */
    private TweenManager mTweenManager = new TweenManager();
    private String mModelFilename;
    private BgmLoader mLoader;
    /**
     * Time of the previous tween update; onRenderFrame turns the nanoTime difference into seconds
     * for TweenManager.update.
     */
    private long mStartTime = System.nanoTime();
    /**
     * FIFO of pending animations; processPartAnimation takes the head only when no tween is
     * running, so items play one at a time in insertion order.
     */
    private final List<AnimateItem> mAnimateSteps = new ArrayList<>();
    /**
     * True while a zoom transition is pending or running; setCurrentStep and centerModel return
     * early while it is set, and the zoom callbacks or clearAnimation reset it.
     */
    private boolean mZooming = false;
    /**
     * Parents entered via pushCurrentModel; kept in lockstep with mModelGroupStack, whose entry at
     * the same depth is the scene group holding that parked parent.
     */
    private Stack<Model3D> mModelStack = new Stack<>();
    private Stack<Object3D> mModelGroupStack = new Stack<>();
    private Runnable mOnZoomDoneListener = null;
    /**
     * While true, queued rotate items are dropped by processPartAnimation; setCurrentStep sets it
     * back to false each time it passes its early returns.
     */
    public boolean mManualRotated = false;
    private Step3D mCurStep3D;
    private boolean mMute = false;
    /**
     * Overwritten from preferences by loadPreference in the constructor.
     */
    private int mAnimateSpeed = SPEED_FAST;
    private boolean mForceCenter = true;
    private boolean mRotatePart = true;
    private boolean mSkipViewedSubModel = true;


    // View Angles
    private Quaternion mOriFront;
    private Quaternion mOriLeft;
    private Quaternion mOriRight;
    private Quaternion mOriBack;

    private Quaternion mOriBottom;
    private Quaternion mOriTop;
    private Quaternion mOriBackBottom;
    private Quaternion mOriLeftBottom;
    private Quaternion mOriRightBottom;

    private SoundPool mSoundPool;
    private int mSndIdClick;
    private int mSndIdWhoosh;
    private int mSndIdClickFast;

    /**
     * Width/height divided by 0.5625 then times 0.7; a 1080x1920 portrait viewport gives 1.0 * 0.7
     * = 0.7, a 1920x1080 landscape one about 3.16 * 0.7 = 2.21.
     */
    private float mAspectRatioFactor = 1.0f;
    /**
     * Filled and shared by BgmLoader.load through loadModel.
     */
    private Map<Integer, Material> mMaterials = new HashMap<Integer, Material>();
    /**
     * Keyed by sub model name, so every sub model sharing a name counts as viewed once any of them
     * has been left via popUpParentModel.
     */
    private Map<String, Boolean> mSubModelViewed = new HashMap<>();

    public ModelRenderer(Context context) {
        super(context);
        setFrameRate(60);

        loadPreference();

        // Up to three sounds can play at once; the ids returned by load are the handles later
        // passed to play.
        mSoundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        mSndIdClick = mSoundPool.load(context, R.raw.snd_click, 1);
        mSndIdClickFast = mSoundPool.load(context, R.raw.snd_click_fast, 1);
        mSndIdWhoosh = mSoundPool.load(context, R.raw.snd_whoosh1, 1);

        // Raised to four because the zoom tweens in processPartAnimation target four values at
        // once (x, y, z and scale).
        Tween.setCombinedAttributesLimit(4);
        // Registering accessors lets Tween.to animate Object3D, Model3D and ModelRotator
        // instances.
        Tween.registerAccessor(Object3D.class, new BaseObject3DAccessor());
        Tween.registerAccessor(Model3D.class, new Model3DAccessor());
        Tween.registerAccessor(ModelRotator.class, new ModelRotatorAccessor());

        // Screen size is read only when the context is an Activity; otherwise both fields stay 0.
        if (getContext() instanceof Activity) {
            DisplayMetrics dm = new DisplayMetrics();
            Activity activity = (Activity) getContext();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            //获取屏幕的宽度和高度，单位是像素
            mScreenHeight = dm.heightPixels;
            mScreenWidth = dm.widthPixels;
        }
    }

    @Override
    protected void initScene() {
        Log.i(TAG, "initScene: start");

        // Must run before anything reads the mOri* quaternions, including the step setup reached
        // through showModel below.
        initViewOrientation();

        int power = 1;
        // add light
        ALight light0 = new DirectionalLight(0, -10, 10);
        light0.setPower(0.8f * power);
        light0.setColor(1f, 1f, 1f);
        getCurrentScene().addLight(light0);

        ALight light1 = new DirectionalLight(0, 10, 10);
        light1.setPower(0.5f * power);
        light1.setColor(1f, 1f, 1f);
        try {
            getCurrentScene().addLight(light1);
        } catch (Exception er) {
        }

        // On a failed load initScene stops here, leaving only the lights: no camera setup,
        // background, layers or model, and mLoader may still be null.
        if (!loadModel(mMaterials)) {
            return;
        }

        // Camera sits at z = 10 looking at the origin; the far plane of 150 keeps the background
        // at z = -100 (110 away) inside the view volume.
        getCurrentCamera().setPosition(0, 0, 10);
        getCurrentCamera().setFarPlane(150);
        getCurrentCamera().setLookAt(0, 0, 0);

        Log.i(TAG, String.format("initScene: getCurrentCamera fov: %f ", getCurrentCamera().getFieldOfView()));
        Log.i(TAG, String.format("initScene: getCurrentCamera far: %f ", getCurrentCamera().getFarPlane()));
        Log.i(TAG, String.format("initScene: getCurrentCamera near: %f ", getCurrentCamera().getNearPlane()));
        Log.i(TAG, String.format("initScene: getCurrentCamera getProjectionMatrix: %s ", getCurrentCamera().getProjectionMatrix()));

        Log.i(TAG, "== Add Background plane");

        int vw = getViewportWidth();
        int vh = getViewportHeight();

        Log.i(TAG, String.format("initScene: view size: %d, %d", vw, vh));
        // Landscape viewports double the plane width, giving 200 x 100 instead of 100 x 100.
        float scaleRatio = vw > vh ? 2 : 1;
        Plane background = new Plane(100f * scaleRatio, 100, 1, 1);
        Material backgroundMaterial = new Material();
        backgroundMaterial.enableLighting(true);
        backgroundMaterial.setColorInfluence(0);
        background.setMaterial(backgroundMaterial);
        try {
            backgroundMaterial.addTexture(new Texture("background", R.drawable.background_black));
        } catch (ATexture.TextureException error) {
            error.printStackTrace();
        }
        background.setZ(-100);
        background.setDoubleSided(true);
        getCurrentScene().addChild(background);


        // == Initialize and add layers
        modelMain.isContainer(true);
        layerModel.isContainer(true);
        layerMove.isContainer(true);
        layerRotate.isContainer(true);
        layerScale.isContainer(true);

        // The chain is built inside out, so layerMove's transform applies last to everything
        // beneath it.
        layerModel.addChild(modelMain);
        layerRotate.addChild(layerModel);
        layerScale.addChild(layerRotate);
        layerMove.addChild(layerScale);
        layerScale.setRotZ(INIT_VIEW_ANGLE);

        Log.i(TAG, String.format("initScene: view width: %d, height: %d", getViewportWidth(), getViewportHeight()));
        // Computed here, after the viewport size is known and before showModel multiplies scales
        // by it.
        mAspectRatioFactor = (float) getViewportWidth() / getViewportHeight() / 0.5625f * 0.7f;
        Log.i(TAG, String.format("initScene: mAspectRatioFactor: %f", mAspectRatioFactor));

        // Only layerMove is added; the other layers reach the scene through it.
        getCurrentScene().addChild(layerMove);
        showModel(mLoader.mModelMain);

        Log.i(TAG, "initScene: end");
    }

    /**
     * show model in this step
     */
    private void showModel(Model3D model_) {
        Log.i(TAG, String.format("model: %s", model_.name));

        Log.i(TAG, String.format("showModel: %s", model_.uniqueId));

        // The group child counts checked next are read after prepareModels has run on this model.
        mLoader.prepareModels(model_);

        // A model with no parts in either group is not shown, and mCurrentModel keeps its previous
        // value.
        if (model_.group.getNumChildren() + model_.groupTransparent.getNumChildren() == 0) {
            Log.i(TAG, String.format("Invalid model. No part found. %s", model_.name));
            return;
        }

        model_.group.setVisible(true);
        model_.groupTransparent.setVisible(true);

        // Empty groups are not attached to modelMain.
        if (model_.group.getNumChildren() > 0) {
            modelMain.addChild(model_.group);
        }
        if (model_.groupTransparent.getNumChildren() > 0) {
            modelMain.addChild(model_.groupTransparent);
        }

        // Restores the per-model scale plus the zoom and rotation saved on this model; after
        // pushCurrentModel these are the parent's state from before it was left.
        layerModel.setScale(model_.modelScale * mAspectRatioFactor);
        modelMain.setPosition(0, 0, 0);

        layerScale.setScale(model_.curScale);
        layerRotate.setOrientation(model_.curOrientation);

        mCurrentModel = model_;
        Log.i(TAG, String.format("showModel: set mCurrentModel: %s", mCurrentModel));

        // Step action 3 with forced update means: no sub model push, step values below zero
        // allowed, and center and scale snapped rather than tweened.
        setCurrentStep(mCurrentModel.curStep, 3, true, true, true);

        // Overview (-1): the model starts offset by (5, 1.5, 0) and slides to its stored position;
        // mZooming is set only after setCurrentStep so it does not block that call.
        if (mCurrentModel.curStep == -1) {
            layerMove.setPosition(new Vector3(model_.curPosition).add(5, 1.5, 0));

            mZooming = true;
            if (mModelStack.size() == 0) {
                float duration = 1;
                // The top-level model with, for example, 301 parts slides in over 3 s instead of 1
                // s; mCbModelShowOnStage clears mZooming when the slide ends.
                if (mLoader.mBGModel.partTotal > 300) {
                    duration = 3;
                }
                if (!mMute) {
                    mSoundPool.play(mSndIdWhoosh, 0.2f, 0.5f, 0, 0, 1);
                }
                Log.i(TAG, String.format("showModel:model.curPosition: %s", model_.curPosition.toString()));
                Tween.to(layerMove, 1, duration).target((float) model_.curPosition.x, (float) model_.curPosition.y, (float) model_.curPosition.z)
                        .ease(Sine.OUT).setCallback(mCbModelShowOnStage).start(mTweenManager);
            } else {
                // Inside a sub model the slide-in always takes 0.5 s and plays no whoosh.
                Tween.to(layerMove, 1, 0.5f).target((float) model_.curPosition.x, (float) model_.curPosition.y, (float) model_.curPosition.z)
                        .ease(Sine.OUT).setCallback(mCbModelShowOnStage).start(mTweenManager);
            }
        } else {
            // For a step other than -1 the saved position is applied directly, with no slide.
            layerMove.setPosition(model_.curPosition);
        }
    }


    /**
     * Acts only in the overview (step -1): hides every part of every step and queues each for a
     * 0.05 s insert, which addPartInsertAnimation treats as fast (fast-click sound, duration times
     * mAnimateSpeed).
     */
    public void fastPlay() {
        if (getCurrentStep() == -1) {
            clearAnimation();
            centerModel();
            if (mCurrentModel != null) {
                for (Step3D step : mCurrentModel.steps) {
                    for (Part3D part : step.parts) {
                        setPart3DVisible(part, false);
                        addPartInsertAnimation(part, 0.05f);
                    }
                }
            }
        }
    }

    /**
     * Public entry used for navigation: no forced recentering, and parts of the step animate in
     * front-insert mode.
     */
    public void setCurrentStep(int step, int stepAction, boolean ignoreLevel) {
        setCurrentStep(step, stepAction, ignoreLevel, false, true);
    }

    /**
     * ignoreLevel true leaves the target step's parts out of the first visibility pass and queues
     * their insert animations; stepAction 3 marks a re-entry from showModel; forceUpdatePos forces
     * recentering; frontInsert enables view rotation before each insert.
     */
    private void setCurrentStep(int step, int stepAction, boolean ignoreLevel, boolean forceUpdatePos, boolean frontInsert) {
        Log.i(TAG, "step: " + step + " StepAction: " + stepAction);
        Log.i(TAG, String.format("forceUpdateCenter: %b, forceFrontInsert: %b", forceUpdatePos, frontInsert));

        // Navigation requests arriving during a zoom are dropped, not deferred.
        if (mZooming) {
            return;
        }

        if (mCurrentModel == null) {
            return;
        }

        // Holds the renderer lock so the render thread never draws half-updated visibility or
        // reads a half-cleared queue.
        synchronized (this) {

            // reset
            clearAnimation();
            mManualRotated = false;

            // Past the end, a nested model returns to its parent; at top level the step is
            // clamped, so 10 steps and step 10 becomes step 9.
            if (step >= mCurrentModel.steps.size()) {
                // current step will out of bounds, if there is parent model, should pop up this model

                if (mModelStack.size() > 0) {
                    popUpParentModel();
                    return;
                } else {
                    step = mCurrentModel.steps.size() - 1;
                }
            }

            // Below zero only step action 3 may stay; any other case tries to pop, which at top
            // level returns without change because the stacks are empty.
            if (stepAction != 3 && step < 0) {
                // current step is before the first one, go back to the parent model
                popUpParentModel();
                return;
            }

            mCurrentModel.curStep = step;

            mCurStep3D = null;
            // With step 2, ignoreLevel true shows steps 0 and 1, false shows 0 to 2; step -1 shows
            // every step.
            for (int i = 0; i < mCurrentModel.steps.size(); i++) {
                Step3D step3D = mCurrentModel.steps.get(i);
                boolean visible = true;
                if (ignoreLevel) {
                    visible = i < step;
                } else {
                    visible = i <= step;
                }

                if (step == -1) {
                    visible = true;
                }

                for (Part3D part3D : step3D.parts) {
                    setPart3DVisible(part3D, visible);
                }
                if (i == step) {
                    mCurStep3D = step3D;
                }
            }

            // The overview resets the model scale and removes the step centering offset.
            if (step == -1) {
                layerModel.setScale(mCurrentModel.modelScale * mAspectRatioFactor);
                modelMain.setPosition(0, 0, 0);
            }

            // A step with no parts gets no recentering and no animations.
            if (mCurStep3D != null && mCurStep3D.parts.size() > 0) {
                // check if push a sub model step
                Part3D part = mCurStep3D.parts.get(0);
                // A step whose first part is a sub model enters that sub model, unless it was
                // viewed before and skipping viewed sub models is on.
                if (part.info.type == 2 && stepAction != 3) {
                    if (mSkipViewedSubModel && isSubModelViewed(part.subModel.name)) {
                        // skip viewed sub model
                    } else {
                        pushCurrentModel(part, mCurStep3D);
                        return;
                    }
                }
                Log.i(TAG, String.format("showModel: modelMain should be position: (%s)", mCurStep3D.center));
                // The destination is minus the step center, the modelMain position that brings
                // that center to the origin.
                Vector3 dstPos = new Vector3(mCurStep3D.center);
                Vector3 srcPos = modelMain.getPosition();

                dstPos.multiply(-1);
                Log.i(TAG, String.format("setCurrentStep:srcPos: %s", srcPos.toString()));
                Log.i(TAG, String.format("setCurrentStep:dstPos: %s", dstPos.toString()));

                // Both checks are relative: a center shift of 1.5 against a step size length of 20
                // is 0.075, under 0.10, so only a scale change of 10% or more or a forcing flag
                // triggers recentering.
                double offset = dstPos.distanceTo(srcPos);
                boolean needUpdateCenter = offset / mCurStep3D.size.length() >= 0.10f;
                Log.i(TAG, String.format("setCurrentStep: center distance: %f, needUpdateCenter: %b", offset / mCurStep3D.size.length(), needUpdateCenter));
                double scaleDiff = Math.abs(layerModel.getScaleX() - mCurStep3D.scale * mAspectRatioFactor);
                boolean needUpdateScale = scaleDiff / (mCurStep3D.scale * mAspectRatioFactor) >= 0.10f;
                if (needUpdateCenter || needUpdateScale || forceUpdatePos || mForceCenter) {
                    // Re-entry snaps to the target; normal navigation tweens center and scale over
                    // 0.2 s.
                    if (stepAction == 3) {
                        modelMain.setPosition(-mCurStep3D.center.x, -mCurStep3D.center.y, -mCurStep3D.center.z);
                        layerModel.setScale(mCurStep3D.scale * mAspectRatioFactor);
                    } else {
                        Log.i(TAG, "setCurrentStep: update center and scale");
                        Tween.to(modelMain, 1, 0.2f).target((float) -mCurStep3D.center.x, (float) -mCurStep3D.center.y, (float) -mCurStep3D.center.z)
                                .ease(Cubic.INOUT).start(mTweenManager);

                        Tween.to(layerModel, 3, 0.2f).target((float) mCurStep3D.scale * mAspectRatioFactor)
                                .ease(Cubic.INOUT).start(mTweenManager);
                    }
                } else {
                    // center not moved
                    Log.i(TAG, "offset not greater than 10%, ingore center");
                }

                // The step's own parts are hidden here; with ignoreLevel each gets an optional
                // view rotation queued ahead of its insert, so the view turns before the part
                // flies in.
                for (Part3D part_ : mCurStep3D.parts) {
                    setPart3DVisible(part_, false);
                    if (ignoreLevel) {
                        if (frontInsert && mRotatePart) {
                            addPartRotateAnimation(part_, 0.5f);
                        }
                        addPartInsertAnimation(part_, 0.5f);
                    }
                }

                // add animate for steps
                if (frontInsert && mRotatePart && step == mCurrentModel.steps.size() - 1 && mModelStack.isEmpty()) {
                    addRotateNormalAnimation(0.5f);
                }
            }

        }
    }

    /**
     * Queues a turn of layerRotate toward the orientation getViewOrientation picks for this part.
     */
    private void addPartRotateAnimation(Part3D part, float duration) {
        Log.i(TAG, "addPartRotateAnimation()");
        Quaternion viewOrientation = getViewOrientation(part);
        Log.i(TAG, String.format("Orientation: %s", viewOrientation));
        ModelRotator modelRotator = new ModelRotator(layerRotate, viewOrientation);

        mAnimateSteps.add(new AnimateItem(modelRotator, 5, duration));
    }

    private void addRotateNormalAnimation(float duration) {
        ModelRotator modelRotator = new ModelRotator(layerRotate, mOriFront);
        mAnimateSteps.add(new AnimateItem(modelRotator, 5, duration));
    }

    /**
     * Kills every running tween, leaving objects where they stopped, empties the queue and clears
     * the zoom flag; TweenManager errors are ignored.
     */
    private void clearAnimation() {
        try {
            mTweenManager.killAll();
        } catch (Exception error) {
            // ignore
        }
        mAnimateSteps.clear();
        mZooming = false;
    }

    /**
     * For a part with dir "U" at position p, the part is moved to p + (0, 0, 200) and a tween back
     * to p is queued, 0.5 s times mAnimateSpeed long.
     */
    private void addPartInsertAnimation(Part3D part, float duration) {
        Vector3 animateOffset = new Vector3();

        // sound: 1 = click, 2 = fast click
        int action = 1;
        // A tolerance compare marks the 0.05 s duration from fastPlay as fast; the check uses the
        // value before the speed multiplier.
        if (MathUtil.realEqual(duration, 0.05f, 0.001f)) {
            action = 2;
        }
        duration = duration * mAnimateSpeed;

        animateOffset.setAll(getPartAnimateOffset(part));
        animateOffset.add(part.position);


        // Sub model parts move both of the sub model's groups and animate the Model3D itself
        // through its accessor.
        if (part.info.type == 2) {
            part.subModel.group.setPosition(animateOffset);
            part.subModel.groupTransparent.setPosition(animateOffset);
            mAnimateSteps.add(new AnimateItem(part.subModel, part.position, duration, 1.0f, action));
        } else {
            part.container3D.setPosition(animateOffset);
            mAnimateSteps.add(new AnimateItem(part.container3D, part.position, duration, 1.0f, action));
        }
    }

    /**
     * Every call also moves the part back to its resting position, undoing any start offset left
     * by an insert animation; type values other than 1 to 4 are left untouched.
     */
    private void setPart3DVisible(Part3D part3D, boolean visible) {
        if (part3D.info.type == 1 ||
                part3D.info.type == 3 ||
                part3D.info.type == 4) {
            part3D.container3D.setVisible(visible);
            part3D.container3D.setPosition(part3D.position);
        } else if (part3D.info.type == 2) {
            // A sub model part without a loaded sub model is logged and skipped.
            if (part3D.subModel == null) {
                Log.i(TAG, String.format("group is null. %s", part3D.info.filename));
                return;
            }

            part3D.subModel.group.setVisible(visible);
            part3D.subModel.groupTransparent.setVisible(visible);

            part3D.subModel.group.setPosition(part3D.position);
            part3D.subModel.groupTransparent.setPosition(part3D.position);
        }
    }

    /**
     * Parks the current model as a separate scene group that looks unchanged on screen, then makes
     * the part's sub model current; the queued shrink and mCbParentZoomOutDone finish the
     * transition.
     */
    private void pushCurrentModel(Part3D part, Step3D step3D) {
        Log.i(TAG, "pushCurrentModel()");
        if (part.info.type != 2) {
            Log.i(TAG, "pushCurrentModel: part is not a sub model part");
            return;
        }
        // Saved so that showModel can restore this parent's zoom, rotation and offset when it
        // becomes current again.
        mCurrentModel.curScale = layerScale.getScaleX();
        mCurrentModel.curOrientation.setAll(layerRotate.getOrientation());
        mCurrentModel.curPosition.setAll(layerMove.getPosition());

        // Detached under the lock so the render thread never draws the groups while they have two
        // parents or none.
        synchronized (this) {
            modelMain.removeChild(mCurrentModel.group);
            modelMain.removeChild(mCurrentModel.groupTransparent);
        }

        Object3D newModelGroup = new Object3D();

        Object3D newModelMain = new Object3D();

        if (mCurrentModel.group.getNumChildren() > 0) {
            newModelMain.addChild(mCurrentModel.group);
        }
        if (mCurrentModel.groupTransparent.getNumChildren() > 0) {
            newModelMain.addChild(mCurrentModel.groupTransparent);
        }

        newModelMain.setOrientation(mCurrentModel.curOrientation);

        // Combined user zoom and model scale, so the parked copy starts at the same on-screen
        // size.
        newModelGroup.setScale(layerScale.getScaleX() * layerModel.getScaleX());

        // position of the current model in scene space
        Vector3 tmp_pos = new Vector3(modelMain.getPosition());
        // Applies the container chain from the inside out: layerModel scale, layerRotate
        // orientation, layerScale orientation, layerScale scale, then the layerMove offset.
        tmp_pos.multiply(layerModel.getScaleX());
        tmp_pos.setAll(getQuaternionMultiply(layerRotate.getOrientation(), tmp_pos));
        tmp_pos.setAll(getQuaternionMultiply(layerScale.getOrientation(), tmp_pos));
        tmp_pos.multiply(layerScale.getScaleX());
        tmp_pos.add(layerMove.getPosition());
        newModelGroup.setPosition(tmp_pos);


        // The same chain applied to minus the sub model step's center at that step's scale gives
        // the position and scale popUpParentModel later tweens the parked group back to.
        tmp_pos.setAll(-step3D.center.x, -step3D.center.y, -step3D.center.z);
        tmp_pos.multiply(step3D.scale * mAspectRatioFactor);
        tmp_pos.setAll(getQuaternionMultiply(layerRotate.getOrientation(), tmp_pos));
        tmp_pos.setAll(getQuaternionMultiply(layerScale.getOrientation(), tmp_pos));
        tmp_pos.multiply(layerScale.getScaleX());
        tmp_pos.add(layerMove.getPosition());

        mCurrentModel.popupPosition.setAll(tmp_pos);
        mCurrentModel.popupScale = layerScale.getScaleX() * step3D.scale * mAspectRatioFactor;

        newModelGroup.setRotZ(INIT_VIEW_ANGLE);

        newModelGroup.addChild(newModelMain);

        getCurrentScene().addChild(newModelGroup);

        mModelStack.push(mCurrentModel);
        mModelGroupStack.push(newModelGroup);

        // The first parked parent gets slot -1.8, a second one -0.8, and so on.
        float position = (mModelGroupStack.size() - 1) * 1.0f + -1.8f;

        Log.i(TAG, String.format("CurScale: %f, small scale: %f, popup scale: %f", newModelGroup.getScaleX(), newModelGroup.getScaleX() * 0.2f, mCurrentModel.popupScale));
        // Queued transition that shrinks the parked group to a fifth of its scale; its completion
        // triggers mCbParentZoomOutDone.
        mAnimateSteps.add(new AnimateItem(newModelGroup, 2, position, -3.0f, 0, 0.5f, (float) (newModelGroup.getScaleX() * 0.2f)));

        // Blocks navigation until the queued zoom finishes.
        mZooming = true;

        // The sub model's groups leave the parent so showModel can attach them to modelMain on
        // their own.
        synchronized (this) {
            mCurrentModel.group.removeChild(part.subModel.group);
            mCurrentModel.groupTransparent.removeChild(part.subModel.groupTransparent);
        }
        mCurrentModel = part.subModel;
    }

    /**
     * Reverses pushCurrentModel: the current sub model leaves modelMain and the parked parent is
     * queued to grow back; mCbParentZoomInDone pops the stacks and shows the parent.
     */
    private void popUpParentModel() {
        if (mModelGroupStack.isEmpty() || mModelStack.isEmpty()) {
            Log.i(TAG, "popUpParentModel: Stack is empty");
            return;
        }

        // Recorded before leaving, so a later step with the same sub model name can be skipped.
        mSubModelViewed.put(mCurrentModel.name, true);

        Object3D big = mModelGroupStack.peek();
        Model3D model = mModelStack.peek();
        Log.i(TAG, String.format("Popup scale: %f", model.popupScale));

        synchronized (this) {
            modelMain.removeChild(mCurrentModel.group);
            modelMain.removeChild(mCurrentModel.groupTransparent);
        }
        // The tween targets the position and scale stored on the parent when its sub model was
        // entered.
        mAnimateSteps.add(new AnimateItem(big, 3, (float) model.popupPosition.x, (float) model.popupPosition.y, (float) model.popupPosition.z, 0.5f, (float) model.popupScale));

        mZooming = true;
    }

    /**
     * Operands are reversed relative to a x b: the result is b x a.
     */
    private static Vector3 getVectorCross(Vector3 a, Vector3 b) {
        return new Vector3(
                b.y * a.z - b.z * a.y,
                b.z * a.x - b.x * a.z,
                b.x * a.y - b.y * a.x
        );
    }

    /**
     * Because getVectorCross returns b x a, this yields b - 2w(u x b) + 2u x (u x b): b rotated by
     * the conjugate of q, the inverse for a unit quaternion.
     */
    private static Vector3 getQuaternionMultiply(Quaternion q, Vector3 b) {
        Vector3 u = new Vector3(q.x, q.y, q.z);
        Vector3 uv = getVectorCross(u, b);
        Vector3 uuv = getVectorCross(u, uv);
        uv.multiply(2.0f * q.w);
        uuv.multiply(2.0f);
        uv.add(uuv);
        uv.add(b);
        return uv;
    }

    /**
     * For example "FU" gives (0, -200, 200); an empty dir uses (0, 0, 200) rotated by the part
     * orientation.
     */
    private Vector3 getPartAnimateOffset(Part3D part) {
        String direction = part.info.dir.toUpperCase();

        if (TextUtils.isEmpty(direction)) {
            return getQuaternionMultiply(part.orientation, new Vector3(0, 0, 200.0));
        } else {

            Vector3 v = new Vector3();
            // Letters apply in order, so a later letter on the same axis overwrites an earlier
            // one, unknown letters are ignored, and "V" replaces the whole vector built so far.
            for (int i = 0; i < direction.length(); i++) {
                char c = direction.charAt(i);
                Log.i(TAG, "Direction: " + c);
                switch (c) {
                    case 'F':
                        v.y = -200.0;
                        break;
                    case 'B':
                        v.y = 200.0;
                        break;
                    case 'L':
                        v.x = -200.0;
                        break;
                    case 'R':
                        v.x = 200.0;
                        break;
                    case 'U':
                        v.z = 200.0;
                        break;
                    case 'D':
                        v.z = -200.0;
                        break;
                    case 'V':
                        v = getQuaternionMultiply(part.orientation, new Vector3(0, 0, 200.0));
                        v.multiply(-1);
                        break;
                }
            }
            return v;
        }
    }

    public void setModelFilename(String filename_) {
        mModelFilename = filename_;
    }

    /**
     * Opens the model from a file path or else from assets, parses the pack and builds mLoader;
     * returns false when nothing could be loaded.
     */
    private boolean loadModel(Map<Integer, Material> materials) {
        if (TextUtils.isEmpty(mModelFilename)) {
            return false;
        }

        InputStream is = null;

        File f = new File(mModelFilename);
        // A readable file at the given path takes precedence over an asset with the same name.
        if (f.exists()) {
            try {
                is = new FileInputStream(f);
            } catch (FileNotFoundException error) {
                error.printStackTrace();
            }
        }

        // If the asset also cannot be opened, the hosting Activity is finished as well as
        // returning false.
        if (is == null) {
            AssetManager am = mContext.getAssets();
            try {
                is = am.open(mModelFilename);
            } catch (IOException error) {
                error.printStackTrace();
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
                return false;
            }
        }

        PackedFileLoader packLoader = new PackedFileLoader();


        try {
            // A failed parse closes the stream and leaves mLoader unset.
            packLoader.loadPackFile(is);
        } catch (Exception e) {
            e.printStackTrace();
            closeStream(is);
            return false;
        }

        mLoader = new BgmLoader();
        // The handler has to be set before load runs so the loader can use it during loading.
        if (mHandler != null) {
            mLoader.setHandler(mHandler);
        }
        mLoader.load(packLoader, materials);
        closeStream(is);

        return true;
    }

    private static void closeStream(InputStream is) {
        try {
            is.close();
        } catch (IOException error) {
            error.printStackTrace();
        }
    }

    @Override
    public void onRenderFrame(GL10 glUnused) {
        synchronized (this) {
            try {
                // Render errors are logged and the tween update still runs.
                super.onRenderFrame(glUnused);
            } catch (Exception error) {
                Log.e(TAG, "onRenderFrame: render failed", error);
            }
            // With no model, tweens are not advanced and mStartTime keeps its old value.
            if (mCurrentModel == null || mTweenManager == null) {
                return;
            }
            long endTime = System.nanoTime();
            // Nanoseconds become seconds: 16,666,667 ns gives about 0.0167 s at 60 fps.
            float delta = (float) ((endTime - mStartTime) / 1000000000.0f);
            if (mTweenManager != null) {
                mTweenManager.update(delta);
            }
            mStartTime = endTime;
        }
        // Runs outside the block above; processPartAnimation takes the same lock itself.
        processPartAnimation();
    }

    /**
     * Turns the head of mAnimateSteps into a tween once nothing else is animating; centerModel and
     * the view-angle tweens therefore delay the queue too.
     */
    private void processPartAnimation() {
        synchronized (this) {
            // sequence part
            if (mTweenManager.getRunningTweensCount() != 0 || mAnimateSteps.size() == 0) {
                return;
            }

            AnimateItem animateItem = mAnimateSteps.get(0);
            mAnimateSteps.remove(0);

            switch (animateItem.action) {
                // Rotate items are skipped once the user has rotated by hand; otherwise resetStart
                // is called and a tween runs only when needRotate reports one is needed.
                case 5:
                    if (!mManualRotated && animateItem.pm instanceof ModelRotator) {
                        ModelRotator modelRotator = (ModelRotator) animateItem.pm;
                        modelRotator.resetStart();
                        Log.i(TAG, String.format("modelRotator.needRotate(): %b", modelRotator.needRotate()));
                        if (modelRotator.needRotate()) {
                            Log.i(TAG, "need rotate: true");
                            Tween.to(modelRotator, 1, (float) animateItem.interval)
                                    .target(1).start(mTweenManager);
                        } else {
                            Log.i(TAG, "need rotate: false");
                        }
                    }
                    break;
                // Completion of this item ends a return to a parent model.
                case 3:
                    if (animateItem.pm instanceof Object3D) {
                        Tween.to((Object3D) animateItem.pm, 2, (float) animateItem.interval)
                                .target((float) animateItem.targetX, (float) animateItem.targetY, (float) animateItem.targetZ, animateItem.scale)
                                .ease(Cubic.INOUT).setCallback(mCbParentZoomInDone).start(mTweenManager);
                    }
                    break;
                // Completion of this item ends the entry into a sub model.
                case 2:
                    if (animateItem.pm instanceof Object3D) {
                        Tween.to((Object3D) animateItem.pm, 2, (float) animateItem.interval)
                                .target((float) animateItem.targetX, (float) animateItem.targetY, (float) animateItem.targetZ, animateItem.scale)
                                .ease(Cubic.INOUT).setCallback(mCbParentZoomOutDone).start(mTweenManager);
                    }
                    break;
                default:
                    // Sound 1 plays a click and 2 a fast click when the insert tween completes;
                    // any other value plays nothing.
                    TweenCallback callbackSound = null;
                    switch (animateItem.sound) {
                        case 1:
                            callbackSound = mCbPlaySoundClick;
                            break;
                        case 2:
                            callbackSound = mCbPlaySoundClickFast;
                            break;
                        case 4:
                            callbackSound = mCbPlaySoundWhoosh;
                            break;
                    }

                    if (animateItem.pm instanceof Object3D) {
                        Object3D animateObject3D = (Object3D) animateItem.pm;
                        // The object was hidden by setPart3DVisible before queuing; it becomes
                        // visible at its offset as the fly-in starts.
                        animateObject3D.setVisible(true);
                        Tween.to(animateObject3D, 1, (float) animateItem.interval)
                                .target((float) animateItem.targetX, (float) animateItem.targetY, (float) animateItem.targetZ)
                                .ease(Sine.IN).setCallback(callbackSound).start(mTweenManager);
                    } else if (animateItem.pm instanceof Model3D) {
                        Model3D model = (Model3D) animateItem.pm;
                        model.group.setVisible(true);
                        model.groupTransparent.setVisible(true);
                        Tween.to(model, 1, (float) animateItem.interval)
                                .target((float) animateItem.targetX, (float) animateItem.targetY, (float) animateItem.targetZ)
                                .ease(Sine.IN).setCallback(callbackSound).start(mTweenManager);
                    }
            }
        }
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Needs both mLoader and mCurrentModel to be set.
     */
    public int getCurrentModelCount() {
        return mLoader.getModelCount(mCurrentModel.name);
    }


    /**
     * -1 stands both for no model and for the overview step.
     */
    public int getCurrentStep() {
        if (mCurrentModel != null) {
            return mCurrentModel.curStep;
        } else {
            return -1;
        }
    }

    /**
     * Returns -1 when no model is current.
     */
    public int getTotalStep() {
        if (mCurrentModel != null) {
            return mCurrentModel.steps.size();
        } else {
            Log.i(TAG, "getTotalStep: mCurrentModel is NULL");
        }
        return -1;
    }

    public boolean isSubModel() {
        return mModelStack.size() > 0;
    }

    /**
     * Expects mCurStep3D to be set and to hold at least one part.
     */
    public boolean isCurrentSubModelStep() {
        return mCurStep3D.parts.get(0).info.type == 2;
    }

    private TweenCallback mCbPlaySoundClick = new TweenCallback() {
        @Override
        public void onEvent(int type, BaseTween<?> source) {
            if (mMute) {
                return;
            }
            mSoundPool.play(mSndIdClick, 1, 1, 0, 0, 1);
        }
    };

    private TweenCallback mCbPlaySoundClickFast = new TweenCallback() {
        @Override
        public void onEvent(int type, BaseTween<?> source) {
            if (mMute) {
                return;
            }
            mSoundPool.play(mSndIdClickFast, 1, 1, 0, 0, 1);
        }
    };


    private TweenCallback mCbPlaySoundWhoosh = new TweenCallback() {
        @Override
        public void onEvent(int type, BaseTween<?> source) {
            if (mMute) {
                return;
            }
            mSoundPool.play(mSndIdWhoosh, 0.2f, 0.5f, 0, 0, 1);
        }
    };

    /**
     * Pops both stacks, detaches the parent's groups from the parked group (child 0 is the holder
     * built in pushCurrentModel), removes that group from the scene and shows the parent again.
     */
    private TweenCallback mCbParentZoomInDone = new TweenCallback() {
        @Override
        public void onEvent(int type, BaseTween<?> source) {
            Object3D modelGroup = mModelGroupStack.pop();
            Model3D tmpModel = mModelStack.pop();

            synchronized (ModelRenderer.this) {
                Object3D group = modelGroup.getChildAt(0);
                group.removeChild(tmpModel.group);
                group.removeChild(tmpModel.groupTransparent);

                modelGroup.removeChild(group);
                getCurrentScene().removeChild(modelGroup);
            }

            mCurrentModel = tmpModel;

            mZooming = false;

            // Re-attaches the parent to modelMain and restores its saved zoom, rotation and offset
            // at its saved step.
            showModel(mCurrentModel);

            // The listener runs on the UI thread, not the render thread this callback fires on.
            if (mOnZoomDoneListener != null && getContext() instanceof Activity) {
                ((Activity) getContext()).runOnUiThread(mOnZoomDoneListener);
            }
        }
    };

    /**
     * The sub model is shown from its overview, which triggers the slide-in in showModel.
     */
    private TweenCallback mCbParentZoomOutDone = new TweenCallback() {
        @Override
        public void onEvent(int type, BaseTween<?> source) {
            mZooming = false;
            mCurrentModel.curStep = -1;
            showModel(mCurrentModel);


            if (mOnZoomDoneListener != null && getContext() instanceof Activity) {
                ((Activity) getContext()).runOnUiThread(mOnZoomDoneListener);
            }
        }
    };

    /**
     * Clears the zoom flag once the overview slide-in ends, re-enabling navigation.
     */
    private TweenCallback mCbModelShowOnStage = new TweenCallback() {
        @Override
        public void onEvent(int type, BaseTween<?> source) {
            mZooming = false;
        }
    };

    public void setOnZoomDoneListener(Runnable listener) {
        mOnZoomDoneListener = listener;
    }

    public double getScale() {
        return layerScale.getScaleX();
    }

    /**
     * Limits the user zoom so the combined scale stays between 0.003 and 0.1; with layerModel at
     * 0.01, the range is 0.3 to 10, so 20 becomes 10.
     */
    public void setScale(double factor) {
        layerScale.setScale(Math.max(0.003f / layerModel.getScaleX(), Math.min(0.1f / layerModel.getScaleX(), factor)));
    }

    public Step3D getCurStep3D() {
        return mCurStep3D;
    }


    /**
     * Tweens everything back to the default view over 0.2 s: step or model centering and scale,
     * front rotation, zero offset and user zoom 1.
     */
    public void centerModel() {
        if (mZooming) {
            return;
        }

        synchronized (this) {
            if (mCurStep3D != null) {
                Log.i(TAG, String.format("centerModel:modelMain cur: %s", modelMain.getPosition().toString()));
                Log.i(TAG, String.format("centerModel:modelMain center: %s", mCurStep3D.center.toString()));
                Tween.to(modelMain, 1, 0.2f).target((float) -mCurStep3D.center.x, (float) -mCurStep3D.center.y, (float) -mCurStep3D.center.z)
                        .ease(Cubic.INOUT).start(mTweenManager);

                Log.i(TAG, String.format("centerModel: mCurStep3D.scale: %f", mCurStep3D.scale));
                Tween.to(layerModel, 3, 0.2f).target((float) mCurStep3D.scale * mAspectRatioFactor)
                        .ease(Cubic.INOUT).start(mTweenManager);
            } else if (mCurrentModel != null) {
                Tween.to(modelMain, 1, 0.2f).target(0, 0, 0)
                        .ease(Cubic.INOUT).start(mTweenManager);

                Log.i(TAG, String.format("centerModel: mCurrentModel.modelScale: %f", mCurrentModel.modelScale));
                Tween.to(layerModel, 3, 0.2f).target((float) mCurrentModel.modelScale * mAspectRatioFactor)
                        .ease(Cubic.INOUT).start(mTweenManager);
            }

            // The whoosh plays when the rotation back to front completes.
            Tween.to(new ModelRotator(layerRotate, mOriFront), 1, 0.2f).target(1)
                    .ease(Cubic.INOUT).setCallback(mCbPlaySoundWhoosh).start(mTweenManager);
            Tween.to(layerMove, 1, 0.2f).target(0, 0, 0)
                    .ease(Cubic.INOUT).start(mTweenManager);
            Tween.to(layerScale, 3, 0.2f).target(1)
                    .ease(Cubic.INOUT).start(mTweenManager);
        }
    }

    /**
     * Can be called again to pick up changed settings; the speed is stored as a string and parsed,
     * so a non-numeric value throws NumberFormatException.
     */
    public void loadPreference() {
        SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(getContext());
        mMute = preferenceManager.getBoolean("mv_mute", false);
        // The parsed value multiplies insert durations.
        mAnimateSpeed = Integer.parseInt(preferenceManager.getString("mv_animate_speed", String.valueOf(SPEED_FAST)));
        mForceCenter = preferenceManager.getBoolean("mv_force_center", true);
        mRotatePart = preferenceManager.getBoolean("mv_part_rotate", true);
        mSkipViewedSubModel = preferenceManager.getBoolean("mv_skip_dup_model", true);

        Log.i(TAG, String.format("mMute: %b, mAnimateSpeed: %d", mMute, mAnimateSpeed));
    }

    /**
     * Angles are in degrees: left, right and back are the front turn minus 90, plus 90 and plus
     * 180.
     */
    private void initViewOrientation() {
        // == front
        mOriFront = new Quaternion();
        mOriFront.fromAngleAxis(Vector3.Axis.Z, 30);

        mOriLeft = new Quaternion();
        mOriLeft.fromAngleAxis(Vector3.Axis.Z, -60);

        mOriRight = new Quaternion();
        mOriRight.fromAngleAxis(Vector3.Axis.Z, 120);

        mOriBack = new Quaternion();
        mOriBack.fromAngleAxis(Vector3.Axis.Z, 210);

        // === bottom
        mOriBottom = new Quaternion();
        // Each bottom or top variant is a flip quaternion multiplied by one of the turntable
        // orientations.
        mOriBottom.fromAngleAxis(Vector3.Axis.Y, 180);
        mOriBottom.multiply(mOriFront);

        mOriTop = new Quaternion();
        mOriTop.fromAngleAxis(Vector3.Axis.X, -90);
        mOriTop.multiply(mOriFront);

        mOriBackBottom = new Quaternion();
        mOriBackBottom.fromAngleAxis(Vector3.Axis.X, 180);
        mOriBackBottom.multiply(mOriFront);

        mOriRightBottom = new Quaternion();
        mOriRightBottom.fromAngleAxis(Vector3.Axis.Y, 180);
        mOriRightBottom.multiply(mOriLeft);

        mOriLeftBottom = new Quaternion();
        mOriLeftBottom.fromAngleAxis(Vector3.Axis.Y, 180);
        mOriLeftBottom.multiply(mOriRight);
    }

    /**
     * An explicit view angle wins, and unknown values fall back to front; otherwise the offset
     * from getPartAnimateOffset picks the view.
     */
    private Quaternion getViewOrientation(Part3D part3D) {
        Vector3 animateOffset = new Vector3(getPartAnimateOffset(part3D));
        String tmpAngle = part3D.info.viewAngle;

        if (!TextUtils.isEmpty(tmpAngle)) {
            switch (tmpAngle) {
                case "F":
                case "U":
                    return mOriFront;
                case "L":
                    return mOriLeft;
                case "R":
                    return mOriRight;
                case "B":
                    return mOriBack;
                case "D":
                    return mOriBottom;
                case "T":
                    return mOriTop;
                case "LD":
                case "DL":
                    Log.i(TAG, String.format("getViewOrientation: %s", tmpAngle));
                    return mOriLeftBottom;
                case "RD":
                case "DR":
                    return mOriRightBottom;
                case "BD":
                case "DB":
                    return mOriBackBottom;
            }
            return mOriFront;
        } else {
            Log.i(TAG, String.format("part.orientation: %s", part3D.orientation.toString()));
            Log.i(TAG, String.format("offset: %s", animateOffset));

            // For example (0, 0, 200) gives front, (-200, 0, 0) left, (0, 200, 0) right and (0, 0,
            // -200) bottom.
            if (animateOffset.z >= -1.0) {
                // like door
                if (animateOffset.x >= -1.0) {
                    if (animateOffset.y <= 1.0) {
                        Log.i(TAG, "Ori Normal");
                        return mOriFront;
                    } else {
                        Log.i(TAG, "Ori Right");
                        return mOriRight;
                    }
                } else {
                    if (animateOffset.y <= 100) {
                        Log.i(TAG, "Ori Left");
                        return mOriLeft;
                    } else {
                        Log.i(TAG, "Ori Right");
                        return mOriRight;
                    }
                }
            } else {
                // like floor
                if (animateOffset.x >= 100) {
                    Log.i(TAG, "Ori Down");
                    return mOriBottom;
                } else {
                    if (animateOffset.y <= 100) {
                        Log.i(TAG, "Ori Down");
                        return mOriBottom;
                    } else {
                        Log.i(TAG, "Ori Right");
                        return mOriRight;
                    }
                }
            }
        }
    }

    /**
     * Started immediately rather than queued; while it runs, processPartAnimation holds back
     * queued items.
     */
    public void doViewAngleLeft() {
        Log.i(TAG, "doTestTurnLeft: ");
        Quaternion targetRot = new Quaternion(mOriLeft);
        Tween.to(new ModelRotator(layerRotate, targetRot), 1, 0.5f).target(1).start(mTweenManager);
    }


    public void doViewAngleRight() {
        Log.i(TAG, "doTestTurnLeft: ");
        Quaternion targetRot = new Quaternion(mOriRight);
        Tween.to(new ModelRotator(layerRotate, targetRot), 1, 0.5f).target(1).start(mTweenManager);
    }

    public void doViewAngleFront() {
        Log.i(TAG, "doTestTurnBack: ");
        Quaternion targetRot = new Quaternion(mOriFront);
        Tween.to(new ModelRotator(layerRotate, targetRot), 1, 0.5f).target(1).start(mTweenManager);
    }

    public void doViewAngleBack() {
        Log.i(TAG, "doTestTurnBack: ");
        Quaternion targetRot = new Quaternion(mOriBack);
        Tween.to(new ModelRotator(layerRotate, targetRot), 1, 0.5f).target(1).start(mTweenManager);
    }


    public void doViewAngleTop() {
        Log.i(TAG, "doTestTurnDown: ");
        Quaternion targetRot = new Quaternion(mOriTop);
        Tween.to(new ModelRotator(layerRotate, targetRot), 1, 0.5f).target(1).start(mTweenManager);
    }

    public void doViewAngleBottom() {
        Log.i(TAG, "doTestTurnDown: ");
        Quaternion targetRot = new Quaternion(mOriBottom);
        Tween.to(new ModelRotator(layerRotate, targetRot), 1, 0.5f).target(1).start(mTweenManager);
    }

    /**
     * A negative dot product means the target lies in the opposite hemisphere; a 360 degree
     * rotation quaternion equals minus identity, so the multiply negates the target and the tween
     * takes the shorter arc.
     */
    public void doTest() {
        Quaternion targetRot = new Quaternion(mOriBottom);
        Quaternion q = new Quaternion();
        if (new Quaternion(layerRotate.getOrientation()).dot(targetRot) < 0f) {
            Vector3 axis = new Vector3(targetRot.x, targetRot.y, targetRot.z);
            q.fromAngleAxis(axis, 360);
            targetRot.multiply(q);
        }
        Tween.to(new ModelRotator(layerRotate, targetRot), 1, 0.5f).target(1).start(mTweenManager);
    }

    /**
     * Requires the context to be a ModelViewActivity; the loader is shown during the resize, and
     * errors between showing and hiding it are swallowed.
     */
    @Override
    public void onRenderSurfaceSizeChanged(GL10 gl, int width, int height) {
        ((ModelViewActivity) mContext).showLoader();

        try {
            Log.i(TAG, "onRenderSurfaceSizeChanged: started");
            super.onRenderSurfaceSizeChanged(gl, width, height);
            Log.i(TAG, String.format("onRenderSurfaceSizeChanged: width: %d, height: %d", width, height));

            Camera camera = getCurrentScene().getCamera();
            if (camera != null) {

                Log.i(TAG, String.format("onRenderSurfaceSizeChanged: mCamera near: %f, far: %f, field of view: %f", camera.getNearPlane(), camera.getFarPlane(), camera.getFieldOfView()));
                Log.i(TAG, String.format("onRenderSurfaceSizeChanged: mCamera ProjectionMatrix: %s", camera.getProjectionMatrix().toString()));
            }


        } catch (Exception error) {
        }
        ((ModelViewActivity) mContext).hideLoader();
    }

    @Override
    public void onOffsetsChanged(float v, float v1, float v2, float v3, int i, int i1) {

    }


    @Override
    public void onTouchEvent(MotionEvent motionEvent) {

    }

    public boolean isSkipViewedSubModel() {
        return mSkipViewedSubModel;
    }

    /**
     * Only keys are checked; entries are always stored as true.
     */
    public boolean isSubModelViewed(String modelName) {
        return mSubModelViewed.containsKey(modelName);
    }

    /**
     * Enters the current step's sub model even if it was already viewed; expects mCurStep3D to be
     * set with at least one part.
     */
    public void viewCurrentSubModel() {
        Part3D part = mCurStep3D.parts.get(0);
        if (part.info.type == 2) {
            pushCurrentModel(part, mCurStep3D);
        }
    }
}
