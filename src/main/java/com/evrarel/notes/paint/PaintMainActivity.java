/*
 * Drawing screen built around a DrawView: a quick-tools panel chooses one of four pen colors, one
 * of three sizes or the eraser, and the share button saves the canvas to a new photo path,
 * broadcasts the path and closes. Each choice reaches the DrawView as a paint mode plus color and
 * size, and refreshPenState or selectEraser keeps the button icons in step. The screen and its
 * DrawView are published through static fields that onDestroy clears only while they still point
 * here. A background file named in the launching or a new intent is drawn onto the cleared canvas.
 */
package com.evrarel.notes.paint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evrarel.notes.paint.adapter.PatternGridAdapter;
import com.evrarel.notes.paint.engine.BackgroundDialog;
import com.evrarel.notes.paint.engine.DrawView;
import com.evrarel.notes.util.AppUtils;
import com.evrarel.notes.util.ViewUtils;

public class PaintMainActivity extends android.support.v7.app.AppCompatActivity implements android.view.View.OnClickListener {
    public static String sTempPath;
    /**
     * Set by registerInstance and cleared in onDestroy only if it still names this instance, so
     * destroying an older screen does not unset a newer one.
     */
    public static PaintMainActivity sActivity;
	public static int sPaintIndex;

	/**
	 * Static handle on the current canvas, set in initViews and cleared in onDestroy only while it
	 * is still this screen's view.
	 */
	public static DrawView sDrawView;

    public static PaintMainActivity sCreatedActivity;
	public boolean mIsNew;
	private final int mCanvasWidth;
	private final int mCanvasHeight;

    public static int sDefaultPenMode = 1;
    public static int sUndoHistory[] = new int[46];
    public static int sRedoHistory[] = new int[46];
    public static boolean sIsDrawing = false;

    public static boolean sAntiAlias = true;
    /**
     * Rewritten on every onCreate; 0 until the first screen is created.
     */
    public static int sScreenWidth = 0;
    public static int sScreenHeight = 0;
    private static int sDefaultPen = 0;
    private static int sDefaultColor = 0;

	private DrawView mDrawView;
    private Button mShareButton;

	private Bitmap mBackgroundBitmap;

	/**
	 * Index shared by penColors, mPenColorIds and the color drawable arrays, which must keep the
	 * same length and order; starts at 0 as the constructor leaves it unset.
	 */
	private int mPenColorIndex;
	/**
	 * Index shared by penSizes and the three size arrays; starts at 0, the smallest size, 16.
	 */
	private int mPenSizeIndex;
	private int mAlpha;
	
	private float mScaleX;
	private float mScaleY;
	private View mRootLayout;

    private View mQuickToolsView;
    private ImageView mPenIcon;
    private ImageView mEraserIcon;
    private ImageView mBackIcon;
	private String mCustomText;
	private boolean mTextMode;
	private int mDefaultLineWidth;
	private boolean mHasText;
	/**
	 * ARGB colors ordered like mPenColorIds and the color drawables, so one index picks the
	 * matching color, button and icon.
	 */
	private static final int[] penColors = new int[] {
	    0xff1b1b1b, 0xfff34848, 0xff49a7eb, 0xff36d826
	};

	/**
	 * Stroke sizes given to setPenSize, ordered like mPenSizeIds; choosing the eraser applies the
	 * last one, 48.
	 */
	private static final int[] penSizes = new int[] {
	    16, 32, 48
	};

    /**
     * Views do not exist yet here, so everything touching them waits for onCreate.
     */
    public PaintMainActivity() {
		mCanvasWidth = 480;
		mCanvasHeight = 800;
		mIsNew = true;

		mAlpha = 255;
		mTextMode = false;
		mDefaultLineWidth = 5;
        mHasText = false;
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Reads a path from the extra_background extra; only when it is non-empty and decodes is the
	 * canvas cleared and the bitmap set as its image. A null intent, an empty path or an
	 * undecodable file leaves the drawing as it is.
	 */
	private void loadBackground(Intent intent) {
		if (intent == null)
			return;

		String filePath = intent.getStringExtra("extra_background");
		if (! TextUtils.isEmpty(filePath)) {
			mBackgroundBitmap = BitmapFactory.decodeFile(filePath);
			if (mBackgroundBitmap != null) {
				mDrawView.clearCanvas();
				mDrawView.setImageBitmap(mBackgroundBitmap);
			}
		}
	}

	/**
	 * A new intent for a running screen can replace the drawing: the canvas is cleared whenever
	 * its background decodes.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		loadBackground(intent);
	}

	/**
	 * Order matters: screen size and the static instance come first, then initViews builds the
	 * DrawView from the current indexes and loads the background, and only then is
	 * sCreatedActivity published.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.evrarel.mixnote.R.layout.paint_activity_main_paint);

        sScreenWidth = AppUtils.getScreenWidth(this);
        sScreenHeight = AppUtils.getScreenHeight(this);
        registerInstance();
        initDefaults();
        initViews();
        sCreatedActivity = this;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static references let go of this screen and its drawing view.
		if (sActivity == this) sActivity = null;
		if (sCreatedActivity == this) sCreatedActivity = null;
		if (sDrawView == mDrawView) sDrawView = null;
	}

	/**
	 * Size buttons; position i becomes the tag set in initViews and the index into penSizes.
	 */
	private int[] mPenSizeIds = new int[] {
            com.evrarel.mixnote.R.id.iv_pen_size_small,
            com.evrarel.mixnote.R.id.iv_pen_size_middle,
			com.evrarel.mixnote.R.id.iv_pen_size_large};

	private int[] mPenColorIds = new int[] {
            com.evrarel.mixnote.R.id.iv_pen_color_black,
            com.evrarel.mixnote.R.id.iv_pen_color_red,
            com.evrarel.mixnote.R.id.iv_pen_color_blue,
            com.evrarel.mixnote.R.id.iv_pen_color_green};
    /**
     * Unselected size drawables, indexed like mPenSizeIds.
     */
    private int[] mPenSizeNormalRes = new int[] {
            com.evrarel.mixnote.R.drawable.pen_small_normal,
            com.evrarel.mixnote.R.drawable.pen_middle_normal,
            com.evrarel.mixnote.R.drawable.pen_large_normal};

    /**
     * Selected size drawables, indexed like mPenSizeIds.
     */
    private int[] mPenSizeClickRes = new int[] {
            com.evrarel.mixnote.R.drawable.pen_small_click,
            com.evrarel.mixnote.R.drawable.pen_middle_click,
            com.evrarel.mixnote.R.drawable.pen_large_click
    };

    /**
     * Unselected color drawables, indexed like mPenColorIds.
     */
    private int[] mPenColorNormalRes = new int[] {
            com.evrarel.mixnote.R.drawable.pen_black_normal,
            com.evrarel.mixnote.R.drawable.pen_red_normal,
            com.evrarel.mixnote.R.drawable.pen_blue_normal,
            com.evrarel.mixnote.R.drawable.pen_green_normal};

    /**
     * Selected color drawables, indexed like mPenColorIds.
     */
    private int[] mPenColorClickRes = new int[] {
            com.evrarel.mixnote.R.drawable.pen_black_click,
            com.evrarel.mixnote.R.drawable.pen_red_click,
            com.evrarel.mixnote.R.drawable.pen_blue_click,
            com.evrarel.mixnote.R.drawable.pen_green_click
    };

    /**
     * Pen button icon for each color; selectEraser replaces it with the eraser icon until
     * refreshPenState runs.
     */
    private int[] mPenColorIcons = new int[] {
            com.evrarel.mixnote.R.drawable.pen_black,
            com.evrarel.mixnote.R.drawable.pen_red,
            com.evrarel.mixnote.R.drawable.pen_blue,
            com.evrarel.mixnote.R.drawable.pen_green
    };

	/**
	 * The tag is the position set in initViews; views without an Integer tag are ignored. The
	 * DrawView is moved to mode 0, then refreshPenState reapplies both size and color, so the
	 * eraser's forced size is replaced.
	 */
	private void onPenSizeSelected(View v) {
		if (v.getTag() == null || ! (v.getTag() instanceof Integer))
			return;
		
		int index = (Integer)v.getTag();
		if (mDrawView.getPaintMode() != 0) {
			mDrawView.setPaintMode(0);
		}
        mPenSizeIndex = index;
		refreshPenState();
	}

	private String[] mHexColors = new String[] {
			"#F44336", "#E91E63", "#9C27B0", "#2196F3",
			"#03A9F4", "#00BCD4", "#009688", "#4CAF50",
			"#8BC34A", "#CDDC39", "#FFEB3B", "#FFC107",
			"#FF9800", "#FF5722", "#795548", "#9E9E9E",
			"#607D8B"};

	/**
	 * INVISIBLE rather than GONE keeps the panel's space in the layout.
	 */
	private void setQuickToolsVisible(boolean v) {
		if (v) {
			mQuickToolsView.setVisibility(View.VISIBLE);
		} else {
			mQuickToolsView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Same flow as onPenSizeSelected for colors: tapping the button tagged 2 applies penColors[2]
	 * and marks that button selected.
	 */
	private void onPenColorSelected(View v) {
		if (v.getTag() == null || ! (v.getTag() instanceof Integer))
			return;
		if (mDrawView.getPaintMode() != 0) {
			mDrawView.setPaintMode(0);
		}
        mPenColorIndex = (Integer)v.getTag();
		refreshPenState();
	}

	private void initDefaults() {
	}
	
	/**
	 * Must run after setContentView. Applies the starting size and color, gives the canvas the
	 * full screen height, then wires every control; size and color buttons get their array
	 * position as tag, which the two selection handlers read back.
	 */
	private void initViews() {
		mDrawView = (DrawView) findViewById(com.evrarel.mixnote.R.id.img_canvans);
        sDrawView = mDrawView;
        mDrawView.setBackgroundColor(ContextCompat.getColor(this, com.evrarel.mixnote.R.color.white));
		mDrawView.setPenSize(penSizes[mPenSizeIndex]);
		mDrawView.setColor(penColors[mPenColorIndex]);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.getScreenHeight(this));
		mDrawView.setLayoutParams(params);

		loadBackground(getIntent());

		mRootLayout = findViewById(com.evrarel.mixnote.R.id.rlay);
		mScaleX = mDrawView.getScaleX();
		mScaleY = mDrawView.getScaleY();

        mPenIcon = ViewUtils.findView(this, com.evrarel.mixnote.R.id.iv_pen);
        mPenIcon.setImageResource(mPenColorIcons[mPenColorIndex]);
        mPenIcon.setOnClickListener(this);

        mBackIcon = ViewUtils.findView(this, com.evrarel.mixnote.R.id.iv_back);
        mBackIcon.setOnClickListener(this);

        mShareButton = ViewUtils.findView(this, com.evrarel.mixnote.R.id.iv_share);
        mShareButton.setOnClickListener(this);

        mQuickToolsView = ViewUtils.findView(this, com.evrarel.mixnote.R.id.cv_quick_tools);

        // On ACTION_DOWN outside the visible panel, hides it and returns true, consuming the
        // event, only when the touch lands on the pen button; every other event returns false and
        // passes on.
        ViewUtils.findView(this, com.evrarel.mixnote.R.id.layout_touch_detect).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isQuickToolsVisible()) {
                        if (! ViewUtils.isPointInView(mQuickToolsView, (int)event.getRawX(), (int)event.getRawY())) {
                            setQuickToolsVisible(false);
                            return ViewUtils.isPointInView(mPenIcon, (int)event.getRawX(), (int)event.getRawY());
                        }
                    }
                }
                return false;
            }
        });

        mEraserIcon = ViewUtils.findView(this, com.evrarel.mixnote.R.id.iv_eraser);
        mEraserIcon.setOnClickListener(this);

		// Marks the button at the current index with its selected drawable and the rest
		// unselected; refreshPenState repeats this after each change.
		for (int i = 0; i < mPenSizeIds.length; i ++) {
			ImageView imgView = ViewUtils.findView(this, mPenSizeIds[i]);
			imgView.setTag(i);
			imgView.setOnClickListener(this);
			if (i == mPenSizeIndex) {
				imgView.setImageResource(mPenSizeClickRes[i]);
			} else {
				imgView.setImageResource(mPenSizeNormalRes[i]);
			}
		}

        for (int i = 0; i < mPenColorIds.length; i ++) {
            ImageView imgView = ViewUtils.findView(this, mPenColorIds[i]);
            imgView.setTag(i);
            imgView.setOnClickListener(this);
            if (i == mPenColorIndex) {
                imgView.setImageResource(mPenColorClickRes[i]);
            } else {
                imgView.setImageResource(mPenColorNormalRes[i]);
            }
        }

	}

	/**
	 * Flips between VISIBLE and INVISIBLE; a panel in the GONE state counts as hidden and becomes
	 * visible.
	 */
	private void toggleQuickTools() {
        if (isQuickToolsVisible()) {
            mQuickToolsView.setVisibility(View.INVISIBLE);
        } else {
            mQuickToolsView.setVisibility(View.VISIBLE);
        }
	}

    private boolean isQuickToolsVisible() {
        return mQuickToolsView.getVisibility() == View.VISIBLE;
    }

    /**
     * Mode 1 and the largest size are applied only when the DrawView is not already in mode 1, so
     * repeated taps change nothing. The color and size indexes keep their values, so the next
     * color or size pick restores the earlier pen.
     */
    private void selectEraser() {
        if (mDrawView.getPaintMode() != 1) {
            mDrawView.setPaintMode(1);
            mDrawView.setPenSize(penSizes[2]);
        }
        for (int i = 0; i < mPenColorIds.length; i ++) {
            ImageView imgView = ViewUtils.findView(this, mPenColorIds[i]);
            imgView.setImageResource(mPenColorNormalRes[i]);
        }

        for (int i = 0; i < mPenSizeIds.length; i ++) {
            ImageView imgView = ViewUtils.findView(this, mPenSizeIds[i]);
            imgView.setImageResource(mPenSizeNormalRes[i]);
        }

        mEraserIcon.setImageResource(com.evrarel.mixnote.R.drawable.eraser_click);
        mPenIcon.setImageResource(com.evrarel.mixnote.R.drawable.eraser_big);
    }

    /**
     * Pushes the stored color and size to the DrawView, marks the matching buttons and restores
     * the eraser and pen icons; the paint mode is left to callers, which set it first.
     */
    private void refreshPenState() {
        mDrawView.setColor(penColors[mPenColorIndex]);
        mDrawView.setPenSize(penSizes[mPenSizeIndex]);
        for (int i = 0; i < mPenColorIds.length; i ++) {
            ImageView imgView = ViewUtils.findView(this, mPenColorIds[i]);
            if (i == mPenColorIndex) {
                imgView.setImageResource(mPenColorClickRes[i]);
            } else {
                imgView.setImageResource(mPenColorNormalRes[i]);
            }
        }

        for (int i = 0; i < mPenSizeIds.length; i ++) {
            ImageView imgView = ViewUtils.findView(this, mPenSizeIds[i]);
            if (i == mPenSizeIndex) {
                imgView.setImageResource(mPenSizeClickRes[i]);
            } else {
                imgView.setImageResource(mPenSizeNormalRes[i]);
            }
        }
        mEraserIcon.setImageResource(com.evrarel.mixnote.R.drawable.eraser_normal);
        mPenIcon.setImageResource(mPenColorIcons[mPenColorIndex]);
    }

    private void closeActivity() {
        finish();
    }

    /**
     * An empty entry shows a toast and keeps the mode; otherwise the DrawView gets mode 5 and the
     * text. AlertDialog buttons dismiss on click, so the dialog closes in both cases.
     */
    private void showTextDialog() {
        final EditText input = new EditText(this);
        input.setHint("输入自定义文字");
        AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog)
                .setTitle("自定义文字").setView(input)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mCustomText = input.getText().toString();
                        if (mCustomText.equals("")) {
                            Toast.makeText(PaintMainActivity.this, "请输入自定义文字", Toast.LENGTH_SHORT).show();
                        } else {
                            mDrawView.setPaintMode(5);
                            mDrawView.setPaintText(mCustomText);
                            dialog.dismiss();
                        }
                    }})
                .setNegativeButton("取消", null).create();
        // Sized after create so the window exists: full width, content height.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * BackgroundDialog does its own work; this only titles and shows it.
     */
    private void showBackgroundDialog() {
        final BackgroundDialog dialog = new BackgroundDialog(
                this, android.R.style.Theme_Holo_Light_Dialog);
        dialog.setTitle("更换背景图");
        dialog.show();
    }

    /**
     * The list opens on the DrawView's current shape; the tapped position, 0 to 5, goes to
     * setShape in the order of the labels, then the shape is reset, mode returns to 0 and the
     * dialog closes.
     */
    private void showShapeDialog() {
        final String[] shapes = new String[] { "直线", "折线", "矩形", "六边形", "椭圆", "自由手绘" };
        AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog)
                .setTitle("选择绘图类型")
                .setSingleChoiceItems(shapes, mDrawView.getCurrentShape(),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,int which) {
                                switch (which) {
                                    case 0 :
                                        mDrawView.setShape(0);
                                        break;

                                    case 1 :
                                        mDrawView.setShape(1);
                                        break;

                                    case 2 :
                                        mDrawView.setShape(2);
                                        break;

                                    case 3 :
                                        mDrawView.setShape(3);
                                        break;

                                    case 4 :
                                        mDrawView.setShape(4);
                                        break;

                                    case 5 :
                                        mDrawView.setShape(5);
                                        break;
                                }
                                mDrawView.resetShape();
                                if (mDrawView.getPaintMode() != 0) {
                                    mDrawView.setPaintMode(0);
                                }
                                dialog.dismiss();
                            }

                        }).create();

        dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Tapping an item moves the DrawView to mode 3 and hands it the decoded bitmap before the
     * dialog closes; PatternGridAdapter supplies the item ids.
     */
    private void showPasteDialog() {
        final Dialog paste = new Dialog(this, android.R.style.Theme_Holo_Light_Dialog);
        paste.setTitle("选择贴图");
        paste.setContentView(com.evrarel.mixnote.R.layout.paint_pastephoto_layout);
        GridView pasteGrid =(GridView) paste.findViewById(com.evrarel.mixnote.R.id.paste_grid);
        pasteGrid.setAdapter(new PatternGridAdapter(this));
        pasteGrid.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(
                            AdapterView<?> parent, View view, int position, long id) {
                        mDrawView.setPaintMode(3);
                        // the item id is the drawable resource id
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), (int) id);
                        mDrawView.setCopyBitmap(bitmap);
                        paste.dismiss();
                    }
                });

        paste.show();
    }

	/**
	 * Saves the canvas to a new photo path, then broadcasts the PAINT_IMG action with that path
	 * under _images and closes; the save call comes before the broadcast.
	 */
	private void shareImage() {
        String path = AppUtils.newCameraPhotoPath();
        mDrawView.saveImage(path, 1);

        Intent intent = new Intent("com.evrarel.notes.widget.action.PAINT_IMG");
        intent.putExtra("_images", path);
        sendBroadcast(intent);

        finish();
    }

    /**
     * Looks up the platform status_bar_height dimension; returns -1 when it is missing, so
     * getAvailableHeight then gives screen height plus one.
     */
    private int getStatusBarHeight() {
        int result = -1;
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            result = getResources().getDimensionPixelSize(resId);
        }
        return result;
    }

	/**
	 * For example a 1920-pixel screen with a 72-pixel status bar gives 1848.
	 */
	public int getAvailableHeight() {
	    return AppUtils.getScreenHeight(this) - getStatusBarHeight();
	}



    /**
     * Called from onCreate; onDestroy clears the handle only while it still names this instance.
     */
    public void registerInstance() {
        sActivity = this;
    }

	/**
	 * Dispatches by view id; all three size buttons share one handler and all four color buttons
	 * another, each reading the tag to tell the buttons apart.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 0 :
            showPasteDialog();
			break;
		case 1 :
			showShapeDialog();
			break;
		case 2 : // 自由画笔
			if (mDrawView.getPaintMode() != 0)
				mDrawView.setPaintMode(0);
			break;
		case 4 :
            showBackgroundDialog();
			break;
		case 7 :
			mDrawView.clearCanvas();
			break;
		case 8 :
            showTextDialog();
			break;

            case com.evrarel.mixnote.R.id.iv_pen:
                toggleQuickTools();
                break;

            case com.evrarel.mixnote.R.id.iv_back:
                closeActivity();
                break;

            case com.evrarel.mixnote.R.id.iv_share:
                shareImage();
                break;

            case com.evrarel.mixnote.R.id.iv_eraser:
                selectEraser();
                break;

            case com.evrarel.mixnote.R.id.iv_pen_size_small:
            case com.evrarel.mixnote.R.id.iv_pen_size_middle:
            case com.evrarel.mixnote.R.id.iv_pen_size_large:
                onPenSizeSelected(v);
                break;

            case com.evrarel.mixnote.R.id.iv_pen_color_black:
            case com.evrarel.mixnote.R.id.iv_pen_color_red:
            case com.evrarel.mixnote.R.id.iv_pen_color_blue:
            case com.evrarel.mixnote.R.id.iv_pen_color_green:
                onPenColorSelected(v);
                break;
		default :
			break;
		}
	}

	/**
	 * Back calls finish and still passes the key on to the base handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity();
		}
		return super.onKeyDown(keyCode, event);
	}
}
