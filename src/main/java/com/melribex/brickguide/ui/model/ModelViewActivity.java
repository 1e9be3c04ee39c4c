/*
 * Shows a 3D brick model one build step at a time. onCreate gets the model file path from a VIEW
 * intent URI or from the FILENAME and MODEL_NAME extras, then initView builds a ModelRenderer,
 * attaches it to the render surface and inflates the loader, step-control and first-run guide
 * overlays. Loading progress arrives as message 1 on mHandler, and showLoader and hideLoader swap
 * those overlays in and out of the root FrameLayout. Touch input rotates, pans or scales the
 * renderer's layers. Every step action calls setCurrentStep on the renderer and then updateStep,
 * which refreshes the buttons and rebuilds the brick list for the current step.
 */
package com.melribex.brickguide.ui.model;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.melribex.brickguide.R;
import com.melribex.brickguide.db.BrickDB;
import com.melribex.brickguide.entity.BrickQuantity;
import com.melribex.brickguide.model.loader.Part3D;
import com.melribex.brickguide.model.loader.Step3D;
import com.melribex.brickguide.model.render.ModelRenderer;
import com.melribex.brickguide.ui.base.BaseActivity;
import com.melribex.brickguide.ui.base.HorizontalListView;
import com.melribex.brickguide.ui.base.ViewFinder;
import com.melribex.brickguide.ui.part.BrickAdapter;
import com.melribex.brickguide.ui.part.PartInfoDialogFragment;
import com.melribex.brickguide.util.UiUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.rajawali3d.Object3D;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.view.ISurface;

public class ModelViewActivity extends BaseActivity  {
	private static final String TAG = "ModelViewActivity";

	/**
	 * Request code that onActivityResult checks so it can reload the renderer's preferences when
	 * the settings screen returns.
	 */
	private static final int REQ_SETTING = 1;
	public static final String FILENAME = "filename";
	public static final String MODEL_NAME = "model_name";

	/**
	 * Starts empty, but on the non-VIEW path it takes the MODEL_NAME extra, which may be null,
	 * before being shown in tv_model_name.
	 */
	private String mModelName = "";

	ModelRenderer mRenderer;

	protected ISurface mRenderSurface;
	protected FrameLayout mLayout;

	private String mModelFilename;

	private View mStepView;
	private View mLoaderView;
	private View mGuideView;

	/**
	 * Read from the "first_view_model" preference, which defaults to true. When it is set,
	 * initView builds the guide overlay and hideLoader shows it.
	 */
	private boolean mIsFirstViewModel;

	protected ViewFinder mFinderStep;
	protected ViewFinder mFinderLoader;
	protected ViewFinder mFinderGuide;

	/**
	 * Density turns pixel drags into dp for rotation, and screen width scales two-finger pans.
	 */
	private float mDensity;
	private float mScreenWidth;

	private GestureDetector mDetector;
	private ScaleGestureDetector mScaleGDetector;

	// for brick list
	private  List<BrickQuantity> mItems = new ArrayList<>();
	private  BrickAdapter mAdapter;

	/**
	 * Bound to the main looper, so messages sent from any thread run on the UI thread. Only what
	 * == 1 is handled, with the progress value in arg1.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // loading progress
				ProgressBar pb = (ProgressBar) mFinderLoader.find(R.id.pb_loading);
				if (pb != null) {
					pb.setProgress(msg.arg1);
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};
	
	GestureDetector.OnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
							float distanceY) {
		// A one-finger drag rotates the model and a drag with two or more fingers pans it, so a
		// single event never does both.
		if (e2.getPointerCount() == 1) {
			Object3D target = mRenderer.layerRotate;

			// A 240 dp drag gives 90 degrees. For example, at density 2 a 480 px horizontal move
			// gives 480 / 2 * 90 / 240 = 90 degrees about Z.
			float angleZ = -distanceX / mDensity * 90.0f / 240.0f;
			float angleX = -distanceY / mDensity * 90.0f / 240.0f;

			Quaternion quatZ = new Quaternion();
			Quaternion quatX = new Quaternion();

			// Z is applied before X, and since quaternion products are not commutative, swapping
			// the two multiplies changes the resulting orientation.
			Quaternion newOrientation = target.getOrientation();
			newOrientation.multiply(quatZ.fromAngleAxis(Vector3.Axis.Z, -angleZ));
			newOrientation.multiply(quatX.fromAngleAxis(Vector3.Axis.X, -angleX));
			target.setOrientation(newOrientation);

			mRenderer.mManualRotated = true;
		}	

		if (e2.getPointerCount() >= 2) {
			// The move is a fraction of screen width, so a full-width swipe moves 2.4 units in x
			// and 4.0 in y. x is negated and y is not, so the layer follows the finger on both
			// axes.
			float distanceXF = -distanceX / mScreenWidth * 2 * 1.2f;
			float distanceYF = distanceY / mScreenWidth * 2 * 2.0f;

			Object3D moveLayer = mRenderer.layerMove;
			Vector3 layerMove = moveLayer.getPosition();
			Log.i(TAG, String.format("onPan: pos start: %s", moveLayer.getPosition()));
			layerMove.x += distanceXF;
			layerMove.y += distanceYF;

			moveLayer.setPosition(layerMove);
			Log.i(TAG, String.format("onPan: pos end: %s", moveLayer.getPosition()));												
		}

		return true;
	}	
	};
	
	/**
	 * mScale holds the renderer scale captured when the pinch begins, so each onScale scales from
	 * that base.
	 */
	private final ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
	double mScale = 1.0;

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		double sd = detector.getScaleFactor();
		// Factors between 0.9 and 1.1 are a dead zone. Past it, the factor is divided by the
		// threshold so scaling starts smoothly: base 2.0 with sd 1.21 gives 2.0 * 1.21 / 1.1 =
		// 2.2.
		if (sd > 1.1) {
			mRenderer.setScale(mScale * sd / 1.1f);
		} else if (sd < 0.9) {
			mRenderer.setScale(mScale * sd / 0.9f);
		} 
		// The simple listener returns false, so the detector keeps accumulating and getScaleFactor
		// stays relative to the pinch start, which matches the base taken in onScaleBegin.
		return super.onScale(detector);
	};

	public boolean onScaleBegin(ScaleGestureDetector detector) {
		mScale = mRenderer.getScale();		
		return super.onScaleBegin(detector); 		
	}
	
	public void	onScaleEnd(ScaleGestureDetector detector) {
		super.onScaleEnd(detector);
	};	
	};
	
	/**
	 * The guide has four pages, and each "next" listener shows exactly one page and hides the
	 * other three.
	 */
	View.OnClickListener mOnBtnGuideNext1 = new View.OnClickListener() {
	public void onClick(View v) {
		mFinderGuide.setVisibility(R.id.layout_view_guide1, View.GONE);
		mFinderGuide.setVisibility(R.id.layout_view_guide2, View.VISIBLE);
		mFinderGuide.setVisibility(R.id.layout_view_guide3, View.GONE);
		mFinderGuide.setVisibility(R.id.layout_view_guide4, View.GONE);
	}
	};	
	
	View.OnClickListener mOnBtnGuideNext2 = new View.OnClickListener() {
	public void onClick(View v) {
		mFinderGuide.setVisibility(R.id.layout_view_guide1, View.GONE);
		mFinderGuide.setVisibility(R.id.layout_view_guide2, View.GONE);
		mFinderGuide.setVisibility(R.id.layout_view_guide3, View.VISIBLE);
		mFinderGuide.setVisibility(R.id.layout_view_guide4, View.GONE);
	}
	};	
	
	/**
	 * The last page also starts a blink animation on iv_button_box, which the finish listener
	 * clears.
	 */
	View.OnClickListener mOnBtnGuideNext3 = new View.OnClickListener() {
	public void onClick(View v) {
		mFinderGuide.setVisibility(R.id.layout_view_guide1, View.GONE);
		mFinderGuide.setVisibility(R.id.layout_view_guide2, View.GONE);
		mFinderGuide.setVisibility(R.id.layout_view_guide3, View.GONE);
		mFinderGuide.setVisibility(R.id.layout_view_guide4, View.VISIBLE);

		Animation animation = AnimationUtils.loadAnimation(ModelViewActivity.this, R.anim.guide_box_blink);
		mFinderGuide.find(R.id.iv_button_box).startAnimation(animation);
	}		
	};
	
	/**
	 * Clears the animation before detaching the guide overlay from the root layout.
	 */
	View.OnClickListener mOnBtnGuideFinish = new View.OnClickListener() {
	public void onClick(View v) {
		mFinderGuide.find(R.id.iv_button_box).clearAnimation();
		
		mFinderGuide.setVisibility(R.id.layout_view_guide3, View.GONE);
		mLayout.removeView(mGuideView);		
	}		
	};
	
	View.OnClickListener mOnBtnTestClick = new View.OnClickListener() {
		public void onClick(View v) {
			mRenderer.doTest();
		}		
	};

	/**
	 * Passed to the renderer as its zoom-done callback so the step controls are refreshed
	 * afterwards.
	 */
	Runnable mOnZoomDoneListener = new Runnable() {
	public void run() {
		updateStep();
		}	
	};


	private void doFastPlay() {
		if (mRenderer != null) {
			mRenderer.fastPlay();
			updateStep();			
		}
	}
	
	private void doReplay() {
		mRenderer.setCurrentStep(mRenderer.getCurrentStep(),
		3, true);
		updateStep();
	}
	
	private void doNextStep() {
		if (mRenderer != null) {
			mRenderer.setCurrentStep(mRenderer.getCurrentStep() + 1,
			1, true);
			updateStep();			
		}
	}
	
	private void doPriorStep() {
		if (mRenderer != null) {
			mRenderer.setCurrentStep(mRenderer.getCurrentStep() - 1,
					2, true);
			updateStep();			
		}
	}
	
	private void doFirstStep() {
		if (mRenderer != null) {
			mRenderer.setCurrentStep(0,
					2, true);
			updateStep();			
		}
	}
	
	private void doLastStep() {
		if (mRenderer != null) {
			// Passes mode 3 when the current step already equals getTotalStep() and 1 otherwise.
			// With total 10 and current 10, it jumps to step 9 with mode 3.
			int remove_type = (mRenderer.getCurrentStep() == mRenderer
					.getTotalStep()) ? 3
					: 1;
			mRenderer.setCurrentStep(mRenderer.getTotalStep() - 1, remove_type,
					true);
			updateStep();			
		}
	}
	
	private void doCenterModel() {
		mRenderer.centerModel();
	}
	
	/**
	 * Targets a step past the last one. btn_up, which calls this, is visible only while the
	 * renderer reports a sub-model.
	 */
	private void doStepOut() {
		mRenderer.setCurrentStep(mRenderer.getTotalStep() + 1,
				1, true);
		updateStep();
	}
	
	private void doSeekStep() {
		ModelSeekStepDialogFragment fragment = new ModelSeekStepDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("total_step", mRenderer.getTotalStep());
		// The dialog works with 1-based step numbers, so the current step is sent plus one and the
		// chosen step comes back minus one. Internal step 0 appears as 1.
		bundle.putInt("current_step", mRenderer.getCurrentStep() + 1);
		fragment.setArguments(bundle);

		fragment.setOnSeekStepListener(step -> {
			if (mRenderer != null) {
				mRenderer.setCurrentStep(step - 1,
						3, true);
				updateStep();
			}
		});

		fragment.show(getSupportFragmentManager(), "");
	}
	
	private void doSetting() {
		Intent intent = new Intent(ModelViewActivity.this, ModelViewSettingsActivity.class);
		startActivityForResult(intent, REQ_SETTING);
	}
	
	private void doViewSubModel() {
		mRenderer.viewCurrentSubModel();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// let the content extend into the display cutout area
		if(Build.VERSION.SDK_INT >= 28){
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(lp);
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Makes the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(R.layout.activity_model_view);

		Intent intent = getIntent();
		// A VIEW intent carries a URI that File(URI) accepts only in file: form; other schemes
		// throw IllegalArgumentException. A null or rejected URI returns before initView, so the
		// renderer, detectors and finders stay null, which is why onTouchEvent and updateStep
		// check for null.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			if (uri == null) {
				return;
			}
			try {
				mModelFilename = new File(new URI(uri.toString())).getAbsolutePath();
				Log.i(TAG, String.format("mModelFilename: %s", mModelFilename));
			} catch (URISyntaxException | IllegalArgumentException e) {
				e.printStackTrace();
				return;
			}
		} else {
			mModelFilename = getIntent().getStringExtra(FILENAME);
			mModelName = getIntent().getStringExtra(MODEL_NAME);
		}
		
		mLayout = (FrameLayout) findViewById(R.id.root_layout);
		mRenderSurface = (ISurface) findViewById(R.id.rajwali_surface);

		initView();
	}

	private void initView() {
		Log.i(TAG, "initView: ");
		// The renderer gets its handler, filename and zoom callback before it is attached to the
		// surface.
		mRenderer = new ModelRenderer(this);
		mRenderer.setHandler(mHandler);
		mRenderer.setModelFilename(mModelFilename);
		mRenderer.setOnZoomDoneListener(mOnZoomDoneListener);

		mRenderSurface.setSurfaceRenderer(mRenderer);
		
		mDensity = UiUtils.getDensity(this);
		Log.i(TAG, String.format("mDensity: %f", mDensity));
		mScreenWidth = UiUtils.getScreenWidth(this);
		Log.i(TAG, String.format("mScreenWidth: %f", mScreenWidth));
		
		mDetector = new GestureDetector(this, mGestureListener);
		mScaleGDetector = new ScaleGestureDetector(this, mScaleGestureListener);

		// Overlays are inflated without a parent and added to mLayout only later by showLoader and
		// hideLoader.
		mLoaderView = getLayoutInflater().inflate(R.layout.layout_loading_model, null);
		mFinderLoader = new ViewFinder(mLoaderView);
		
		
		mStepView = getLayoutInflater().inflate(R.layout.layout_step_ctrl, null);
		mFinderStep = new ViewFinder(mStepView);
		mFinderStep.onClick(R.id.btn_replay, this::doReplay);
		mFinderStep.onClick(R.id.btn_next, this::doNextStep);
		mFinderStep.onClick(R.id.btn_prior, this::doPriorStep);
		mFinderStep.onClick(R.id.btn_first, this::doFirstStep);
		mFinderStep.onClick(R.id.btn_last, this::doLastStep);
		mFinderStep.onClick(R.id.btn_back, this::finish);
		mFinderStep.onClick(R.id.btn_up, this::doStepOut);
		mFinderStep.onClick(R.id.btn_view_sub_model, this::doViewSubModel);
		mFinderStep.onClick(R.id.btn_center, this::doCenterModel);
		mFinderStep.onClick(R.id.btn_step, this::doSeekStep);
		mFinderStep.onClick(R.id.btn_setting, this::doSetting);

		mFinderStep.onClick(R.id.btn_fast_play, this::doFastPlay);
		
		// The six view-angle buttons start hidden, but their handlers are still wired below.
		mFinderStep.setVisibility(R.id.btn_va_bottom, View.GONE);
		mFinderStep.setVisibility(R.id.btn_va_top, View.GONE);
		mFinderStep.setVisibility(R.id.btn_va_left, View.GONE);
		mFinderStep.setVisibility(R.id.btn_va_right, View.GONE);
		mFinderStep.setVisibility(R.id.btn_va_front, View.GONE);
		mFinderStep.setVisibility(R.id.btn_va_back, View.GONE);

		mFinderStep.onClick(R.id.btn_va_bottom, this::doViewAngleBottom);
		mFinderStep.onClick(R.id.btn_va_top, this::doViewAngleTop);
		mFinderStep.onClick(R.id.btn_va_left, this::doViewAngleLeft);
		mFinderStep.onClick(R.id.btn_va_right, this::doViewAngleRight);
		mFinderStep.onClick(R.id.btn_va_front, this::doViewAngleFront);
		mFinderStep.onClick(R.id.btn_va_back, this::doViewAngleBack);

		mFinderStep.setText(R.id.tv_model_name, mModelName);

		HorizontalListView hvBricks = (HorizontalListView)mFinderStep.find(R.id.hv_bricks);
		mAdapter = new BrickAdapter(this);
		mAdapter.setShowBorder(true);
		hvBricks.setAdapter(mAdapter);
		// Opens the part info dialog only when BrickDB has a record for the tapped part id.
		hvBricks.setOnItemClickListener(((parent, view, position, id) -> {
			BrickQuantity item = ((BrickAdapter)parent.getAdapter()).getItem(position);
			if (BrickDB.queryBrick(ModelViewActivity.this, item.getPartId()) != null) {
				PartInfoDialogFragment fragment = new PartInfoDialogFragment();
				Bundle args = new Bundle();
				args.putInt("part_id", item.getPartId());
				fragment.setArguments(args);
				fragment.show(getSupportFragmentManager(), "");
			}
		}));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mIsFirstViewModel = prefs.getBoolean("first_view_model", true);

		if (mIsFirstViewModel) {
			mGuideView = getLayoutInflater().inflate(R.layout.layout_model_view_guide, null);
			mFinderGuide =  new ViewFinder(mGuideView);

			mFinderGuide.onClick(R.id.btn_next1, mOnBtnGuideNext1);
			mFinderGuide.onClick(R.id.btn_next2, mOnBtnGuideNext2);
			mFinderGuide.onClick(R.id.btn_next3, mOnBtnGuideNext3);
			mFinderGuide.onClick(R.id.btn_i_see, mOnBtnGuideFinish);
			
			mFinderGuide.find(R.id.layout_view_guide1).setVisibility(View.VISIBLE);
			mFinderGuide.find(R.id.layout_view_guide2).setVisibility(View.GONE);
			mFinderGuide.find(R.id.layout_view_guide3).setVisibility(View.GONE);
			mFinderGuide.find(R.id.layout_view_guide4).setVisibility(View.GONE);

			// The flag is cleared at once, so later launches skip the guide while this instance
			// keeps mIsFirstViewModel true.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("first_view_model", false);
			editor.apply();
		}
	}

	private void doViewAngleTop() {
		mRenderer.doViewAngleTop();
	}

	private void doViewAngleBottom() {
		mRenderer.doViewAngleBottom();
	}

	private void doViewAngleLeft() {
		mRenderer.doViewAngleLeft();
	}

	private void doViewAngleRight() {
		mRenderer.doViewAngleRight();
	}

	private void doViewAngleFront() {
		mRenderer.doViewAngleFront();
	}

	private void doViewAngleBack() {
		mRenderer.doViewAngleBack();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (mScaleGDetector == null || mDetector == null) return super.onTouchEvent(e);
		// Both detectors see every event. The gesture detector's call sits on the left of ||, so
		// it runs even when the scale detector has already handled the event.
		boolean continueDetection = mScaleGDetector.onTouchEvent(e);
		continueDetection = mDetector.onTouchEvent(e) || continueDetection;
		return continueDetection || super.onTouchEvent(e);
	}

	public void showLoader() {
		Log.i(TAG, "showLoader: ");
		// Posted so it can be called off the UI thread. The parent check avoids adding the same
		// view twice, which addView rejects.
		mLayout.post(() -> {
			if (mLoaderView.getParent() == null) {
				mLayout.addView(mLoaderView);
			}
		});
	}

	public void hideLoader() {
		Log.i(TAG, "hideLoader: ");
		// Swaps the loader for the step controls, shows the guide from page 1 on first run, and
		// then refreshes the step state.
		mLayout.post(() -> {
			mLoaderView.setVisibility(View.GONE);
			mLayout.removeView(mLoaderView);

			if (mStepView.getParent() == null) {
				mLayout.addView(mStepView);
			}

			if (mIsFirstViewModel) {
				if (mGuideView.getParent() == null) {
					mLayout.addView(mGuideView);					
				}

				mFinderGuide.find(R.id.layout_view_guide1).setVisibility(View.VISIBLE);
				mFinderGuide.find(R.id.layout_view_guide2).setVisibility(View.GONE);
				mFinderGuide.find(R.id.layout_view_guide3).setVisibility(View.GONE);
				mFinderGuide.find(R.id.layout_view_guide4).setVisibility(View.GONE);
			}

			updateStep();
		});
	}


	private void updateStep() {
		if (mRenderer == null || mFinderStep == null) return;
		
		Log.i(TAG, String.format("currentStep: %d, totalStep: %d",
		mRenderer.getCurrentStep(), mRenderer.getTotalStep()));


		if (mFinderStep.textView(R.id.btn_step) != null)	{
			// Shows a 1-based counter, so current step 2 of 10 reads "3 / 10".
			mFinderStep.setText(R.id.btn_step, String.format("%d / %d", mRenderer.getCurrentStep() + 1, mRenderer.getTotalStep()));			
		}

		mFinderStep.setVisibility(R.id.btn_up, mRenderer.isSubModel() ? View.VISIBLE : View.GONE);
		// With 10 steps at step 9, next and last are disabled. In a sub-model, prior and next stay
		// enabled whatever the step.
		mFinderStep.setEnabled(R.id.btn_first, mRenderer.getCurrentStep() > 0);
		mFinderStep.setEnabled(R.id.btn_prior, mRenderer.isSubModel() || mRenderer.getCurrentStep() > 0);
		mFinderStep.setEnabled(R.id.btn_next, mRenderer.isSubModel() || mRenderer.getCurrentStep() < mRenderer.getTotalStep() - 1);
		mFinderStep.setEnabled(R.id.btn_last, mRenderer.getCurrentStep() < mRenderer.getTotalStep() - 1);
		
		// Step -1 shows fast play in place of replay. When viewed sub-models are skipped and more
		// than one copy exists, it also shows a count such as "x 3".
		if (mRenderer.getCurrentStep() == -1) {
			mFinderStep.setVisibility(R.id.btn_fast_play, View.VISIBLE);
			mFinderStep.setVisibility(R.id.btn_replay, View.INVISIBLE);

			int modelCount = mRenderer.getCurrentModelCount(); 
			if (mRenderer.isSkipViewedSubModel() && modelCount > 1) {
				mFinderStep.setText(R.id.tv_model_count, String.format("x %d", modelCount));
				mFinderStep.setVisibility(R.id.tv_model_count, View.VISIBLE);
			} else {
				mFinderStep.setVisibility(R.id.tv_model_count, View.GONE);
			}
			
			mFinderStep.setVisibility(R.id.btn_view_sub_model, View.GONE);
		} else {
			mFinderStep.setVisibility(R.id.btn_fast_play, View.INVISIBLE);			
			mFinderStep.setVisibility(R.id.btn_replay, View.VISIBLE);
			mFinderStep.setVisibility(R.id.tv_model_count, View.GONE);
			
			mFinderStep.setVisibility(R.id.btn_view_sub_model, mRenderer.isCurrentSubModelStep() ? View.VISIBLE : View.GONE);
		}

		// mItems is refilled in place, and the same list is handed to the adapter each time.
		getStepPartList(mRenderer.getCurStep3D());
		mAdapter.setItems(mItems);
	}

	/**
	 * Counts the current step's parts by part id in first-seen order, so ids 5, 7, 5 become [5 x2,
	 * 7 x1]. Parts with id 0 or less are ignored, and a null step leaves an empty list.
	 */
	private void getStepPartList(Step3D step3D) {
		mItems.clear();
		if(step3D != null) {
			for (Part3D part : step3D.parts) {
				// type 2 entries are not counted as bricks
				if(part.info.type != 2 && part.info.partId > 0) {
					boolean isFound = false;
					// A linear scan over the list built so far, so the cost grows with the square
					// of the number of distinct parts.
					for (BrickQuantity item : mItems) {
						if(item.getPartId() == part.info.partId) {
							item.setQuantity(item.getQuantity()+1);
							isFound = true;
							break;
						}
					}
					if(!isFound) {
						BrickQuantity item = new BrickQuantity(part.info.partId, 1);
						mItems.add(item);
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any result from the settings screen, including a cancel, reloads the renderer's
		// preferences.
		if (requestCode == REQ_SETTING) {
			if (mRenderer != null) {
				mRenderer.loadPreference();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
