/*
 * Displays one user picture clipped to a chosen shape on a white background, with an optional
 * template image behind it, a mask drawable or an add icon over it, and a single caption line at
 * the bottom. XML attributes set the aspect ratio, which onMeasure uses to derive height from
 * width, plus the clip shape and its corner radii. setBitmap or setDrawable builds an
 * ImageTransform inside the clip area picked by drawAreaType. Touch then drags it with one finger
 * and scales and rotates it with two, and the public rotate, flip and scale methods change it
 * directly. captureView renders the view to a bitmap, and getCutout crops its centre through a
 * face mask image.
 */
package com.lordavia.avatarmaker.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.lordavia.avatarmaker.R;
import com.lordavia.avatarmaker.imaging.ClipArea;
import com.lordavia.avatarmaker.imaging.ImageTransform;
import com.lordavia.avatarmaker.utils.MatrixUtils;
import com.lordavia.avatarmaker.utils.TextMetrics;

/**
 * 可拖动、缩放、旋转的图片视图，底部可显示文字
 */
public class PicView extends View {
	private static float defaultRatio = 1.7777778f; // 16:9
	private int textColor;
	private int textBgColor;
	private float textSize;
	/**
	 * Line limit for caption fitting. fitText returns early when it is 0 or less or
	 * Integer.MAX_VALUE, and with 1 the search measures one line instead of building a
	 * StaticLayout.
	 */
	private int maxLines;
	private float minTextSize;
	private float maxTextSize;
	private float textSizePrecision;
	private int padding;
	private boolean showAddIcon;
	private boolean showMask;
	/**
	 * Fraction of the width and height trimmed from each side of the rectangle clip area;
	 * setDrawable sets it from its frameRate.
	 */
	private float percentage;
	/**
	 * Passed to MatrixUtils.createMatrix in setupPiece, so a change only takes effect when the
	 * next picture is set.
	 */
	private float extraSize;
	private String customText;
	/**
	 * Midpoint of the first two pointers, captured when the second finger goes down and reused as
	 * the pivot for every following zoom move.
	 */
	private PointF midPoint;
	/**
	 * Corner radii in pixels for the round-rectangle clip; the arrow clip uses the two right-hand
	 * ones. Each starts from picRadius.
	 */
	private float topRightRadius;
	private float bottomRightRadius;
	private float bottomLeftRadius;
	private float topLeftRadius;
	/**
	 * Width divided by height, used in onMeasure; 0, the value when the attribute is absent, keeps
	 * the parent's measured height.
	 */
	private float aspectRatio;
	private Drawable addIconDrawable;
	private Paint textBgPaint;
	private RectF frameRect;
	/**
	 * The one picture being edited. It is null until setBitmap or setDrawable, and each public
	 * transform method and touch helper checks for that.
	 */
	private ImageTransform handlePiece;
	/**
	 * Clip shape: 0 rectangle, 1 round rectangle, 2 arrow, 3 diamond; any other value falls back
	 * to the rectangle.
	 */
	private int drawAreaType;
	private int lightGrayColor;
	private Paint fillPaint;
	private Paint strokePaint;
	private Drawable templateDrawable;
	private RectF templateRect;
	private TextPaint textPaint;
	private Drawable maskDrawable;
	/**
	 * Central region, 56% of each side, that getCutout crops; only createRectDrawArea writes it.
	 */
	private RectF cutoutRect;
	private float defaultRadius;
	/**
	 * Fallback size that getDisplayWidth and getDisplayHeight return while the measured size is
	 * still 0.
	 */
	private int displayWidth;
	private int displayHeight;
	private boolean customTextVertical;
	private boolean customDrawEmotion;
	private int customFacesMaskRid;
	/**
	 * First finger position at ACTION_DOWN. Drags move by the offset from here, and a move of over
	 * 10px from it cancels the pending swap.
	 */
	private float downX;
	private float downY;
	/**
	 * Finger spacing and angle when the second pointer went down; zoom moves divide by the first
	 * and subtract the second.
	 */
	private float startDistance;
	private float startAngle;
	private boolean customOutline;
	/**
	 * When false, touches go to View's default handling and the picture cannot be moved by hand.
	 */
	private boolean onTouchable;
	/**
	 * Handed to each new ImageTransform in setupPiece.
	 */
	private int pieceAnimDuration;
	private float[] values;

	/**
	 * Gesture state. One finger gives DRAG, and a second finger joining a drag gives ZOOM. A
	 * one-finger press held 500 ms without moving more than 10px gives SWAP, and release or cancel
	 * resets to NONE.
	 */
	private enum ActionMode {
		NONE, DRAG, ZOOM, SWAP
	}

	private ActionMode actionMode = ActionMode.NONE;

	public PicView(Context context) {
		this(context, null);
	}

	public PicView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PicView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		//初始化所有可配置值
		textColor = Color.parseColor("#272727");
		textBgColor = Color.parseColor("#B4EAAF");
		customText = "";
		// Caption sizes are plain pixel values: fitText puts them on the paint directly, and
		// applyDimension with COMPLEX_UNIT_PX leaves them unchanged.
		textSize = 110;
		maxLines = 1;
		minTextSize = 50;
		maxTextSize = 110;
		textSizePrecision = 0.5f;

		customDrawEmotion = true;
		customFacesMaskRid = R.drawable.mask0_1;
		midPoint = new PointF();
		pieceAnimDuration = 300;
		onTouchable = true;

		//读取配置项
		if (attrs != null) {
			// Only reached with XML attributes. A view built in code keeps ratio 0, draw area 0
			// (the rectangle), zero radii and both flags false.
			TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.PicView);
			aspectRatio = typedArray.getFloat(R.styleable.PicView_picAspectRatio, aspectRatio);
			drawAreaType = typedArray.getInt(R.styleable.PicView_picDrawArea, 0);

			defaultRadius = typedArray.getFloat(R.styleable.PicView_picRadius, defaultRadius);
			// All four corners start from picRadius, and the per-corner attributes read next
			// override single corners, so one attribute can round them all.
			topLeftRadius = topRightRadius = bottomLeftRadius = bottomRightRadius = defaultRadius;
			topLeftRadius = typedArray.getFloat(R.styleable.PicView_picTopLeftRadius, topLeftRadius);
			bottomLeftRadius = typedArray.getFloat(R.styleable.PicView_picBottomLeftRadius, bottomLeftRadius);
			bottomRightRadius = typedArray.getFloat(R.styleable.PicView_picBottomRightRadius, bottomRightRadius);
			topRightRadius = typedArray.getFloat(R.styleable.PicView_picTopRightRadius, topRightRadius);

			showAddIcon = typedArray.getBoolean(R.styleable.PicView_picShowAddIcon, false);
			showMask = typedArray.getBoolean(R.styleable.PicView_picShowMask, false);

			typedArray.recycle();
		}

		// Both paints get twice this as stroke width, 4px.
		int frameStrokeWidth = 2;

		lightGrayColor = ContextCompat.getColor(context, R.color.light_gray);

		fillPaint = new Paint();
		strokePaint = new Paint();

		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(lightGrayColor);
		fillPaint.setAntiAlias(true);
		fillPaint.setStrokeWidth(frameStrokeWidth * 2);

		frameRect = new RectF();
		templateRect = new RectF();

		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(frameStrokeWidth * 2);
		strokePaint.setColor(Color.RED);

		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(textColor);

		textBgPaint = new Paint();
		textBgPaint.setAntiAlias(true);
		textBgPaint.setColor(textBgColor);
		// An alpha of 125 out of 255 leaves the caption background about half transparent.
		textBgPaint.setAlpha(125);

		cutoutRect = new RectF();
		addIconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_add_pic_gray);
	}

	/*
	 * 二分法查找合适的textSize
	 * @param text - 要显示的文字
	 * @param textPaint - 用来绘制text的Paint
	 * @param targetWidth - 文字显示区域宽度
	 * @param maxLines - 最大行数限制
	 * @param low - 最小字号
	 * @param high - 最大字号
	 * @param threshold - 字号增减阈值
	 * @return - 合适的字号大小
	 */
	private static float fitTextSize(CharSequence text, TextPaint textPaint, float targetWidth,
									 int maxLines, float low, float high, float threshold, DisplayMetrics metrics) {
		// Upper and lower limit font bisection method used to find the most appropriate font size
		float mid = (low + high) / 2.0f;

		// COMPLEX_UNIT_PX applies no scaling, so mid goes to the paint as pixels; the paint is
		// left at the last size tried when the search returns.
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mid, metrics));

		int lineCount = 1;
		StaticLayout layout = null;

		// For one line no StaticLayout is built and lineCount stays 1, so the search runs on
		// measured width alone.
		if (maxLines != 1) {
			layout = new StaticLayout(text, textPaint, (int) targetWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
			lineCount = layout.getLineCount();
		}

		if (lineCount > maxLines) {
			// 超过最大行数限制，减小二分法上限，继续
			if (high - low < threshold) {
				// The lower bound only ever rises to a size whose text fitted, so returning it
				// once the bracket is narrower than threshold keeps the last fitting size.
				return low;
			} else {
				high = mid;
				return fitTextSize(text, textPaint, targetWidth, maxLines, low, high, threshold, metrics);
			}
		} else if (lineCount < maxLines) {
			// Is less than the limit number of lines to increase a dichotomy, continue
			low = mid;
			return fitTextSize(text, textPaint, targetWidth, maxLines, low, high, threshold, metrics);
		} else {
			// The number of lines is consistent, the width of the text column continues to isochrons
			float maxLineWidth = 0;
			// measureText gives the single line's width; for several lines the widest line in the
			// layout decides.
			if (maxLines == 1) {
				maxLineWidth = textPaint.measureText(text, 0, text.length());
			} else {
				// For multiple lines of text, take the longest text
				for (int i = 0; i < lineCount; i++) {
					if (layout.getLineWidth(i) > maxLineWidth) {
						maxLineWidth = layout.getLineWidth(i);
					}
				}
			}

			// Example: low 0, high 110, threshold 0.5. Each step halves the bracket (55, then 82.5
			// if 55 fitted, and so on), and after 8 halvings the bracket is 110/256, about 0.43,
			// so low is returned.
			if (high - low < threshold) {
				return low;
			} else if (maxLineWidth > targetWidth) {
				high = mid;

				return fitTextSize(text, textPaint, targetWidth, maxLines, low, high, threshold, metrics);
			} else if (maxLineWidth < targetWidth) {
				low = mid;
				return fitTextSize(text, textPaint, targetWidth, maxLines, low, high, threshold, metrics);
			} else {
				// An exact width match ends the search at mid.
				return mid;
			}
		}
	}

	/*
	 * 计算给定文字在给定条件下需要的行数
	 * @param sequence - 要显示的文字
	 * @param paint - 用于绘制文字的画笔
	 * @param textSize - 字号
	 * @param targetWidth - 文字宽度约束
	 * @param metrics - 显示相关的度量值尺寸等
	 * @return - 给定限制条件下需要的总行数
	 */
	private static int countLines(CharSequence sequence, TextPaint paint, float textSize, float targetWidth, DisplayMetrics metrics) {
		// The size is set on the caller's paint as a side effect and stays there after the count.
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, textSize, metrics));

		StaticLayout layout = new StaticLayout(sequence, paint, (int) targetWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);

		return layout.getLineCount();
	}

	/*
	 * 绘制模板图片
	 * @ param canvas - 要绘入的画布
	 */
	private void drawTemplate(Canvas canvas) {
		if (templateDrawable != null) {
			// Without a caption the template fills the whole view; with one it is shrunk to leave
			// one text line free and centred horizontally.
			if (customText.isEmpty()) {
				templateDrawable.setBounds(0, 0, getDisplayWidth(), getMeasuredHeight());
			} else {
				int textSize = (int) TextMetrics.measureTextHeight(textPaint);
				// Example: width 900, height 500, text height 50 gives scaleRatio 0.9, left 45 and
				// bounds 45,0 to 855,450, so the template keeps the view's proportions.
				float scaleRatio = 1.0f * (getMeasuredHeight() - textSize) / getMeasuredHeight();
				int left = (int) ((getDisplayWidth() - scaleRatio * getDisplayWidth()) / 2f);
				templateDrawable.setBounds(left, 0, getDisplayWidth() - left, getMeasuredHeight() - textSize);
			}
			requestLayout();
			templateDrawable.draw(canvas);
		}
	}

	private void drawMask(Canvas canvas) {
		// The mask is skipped while the add icon shows, and is stretched to the display size
		// rather than drawn at its own size.
		if (showMask && !showAddIcon && maskDrawable != null) {
			maskDrawable.setBounds(0, 0, getDisplayWidth(), getDisplayHeight());
			maskDrawable.draw(canvas);
		}
	}

	/*
	 * 用二分法搜索一个刚好能放在给定区域的字号
	 * @param textPaint - 绘制文字用的Paint
	 * @param minTextSize - 最小字号
	 * @param maxTextSize - 最大字号
	 * @param maxLines - 给定的最大行数限制
	 * @param precision - 二分法控制精度
	 */
	private void fitText(TextPaint textPaint, float minTextSize, float maxTextSize, int maxLines, float precision) {
		// maxLinesが無効な値の場合は、直接戻ります
		if (maxLines <= 0 || maxLines == Integer.MAX_VALUE) {
			return;
		}

		// 最大の使用可能な領域（すなわちペディングが考慮事項を除くビュー）
		int targetWidth = getWidth() - this.getPaddingLeft() - this.getPaddingRight();

		// Before layout getWidth is 0, so nothing is fitted and the paint keeps its current size.
		if (targetWidth <= 0) {
			return;
		}

		// 基本配置を持つ
		CharSequence text = customText;
		Context context = getContext();
		// System resources are used only when the view has no context.
		Resources r = Resources.getSystem();
		DisplayMetrics displayMetrics;
		if (context != null) {
			r = context.getResources();
		}
		displayMetrics = r.getDisplayMetrics();

		// 画笔の字号を最大値に設定
		textPaint.setTextSize(maxTextSize);

		// テキストがウィンドウから溢れたかどうかを知る
		boolean notFitContainer;

		// A single line that fits still goes to the else branch, where countLines returns 1 and
		// notFitContainer ends up false.
		if (maxLines == 1 && textPaint.measureText(text, 0, text.length()) > targetWidth) {
			// 最大行数が制限されている場合、テキストの幅をターゲット幅を大きくなる場合は、テキストはウィンドウから溢れ、
			notFitContainer = true;
		} else {
			int lineCount = countLines(text, textPaint, maxTextSize, targetWidth, displayMetrics);

			// テキストのレイアウトの行数が要求最大行数を超えると、テキストは、そのウィンドウから溢れその内、
			notFitContainer = lineCount > maxLines;
		}

		// 文字放不下时，用二分法搜索合适的字号，且不小于最小字号
		float newTextSize = maxTextSize;
		if (notFitContainer) {
			// The search starts at 0, not minTextSize. Its result is raised to minTextSize
			// afterwards, so text can stay wider than the view at the minimum size.
			newTextSize = fitTextSize(text, textPaint, targetWidth, maxLines, 0, maxTextSize, precision, displayMetrics);
		}
		// Example: min 50, max 110; a search result of 42 becomes 50, and 80 stays 80.
		textPaint.setTextSize(newTextSize < minTextSize ? minTextSize : newTextSize);
	}


	/*
	 * 合适的图片显示边框
	 * @return - 裁切边框范围
	 */
	private ClipArea createRectDrawArea() {
		Path path = new Path();

		// 画板的宽度高度
		int width = getDisplayWidth();
		int height = getDisplayHeight();

		// frameRect records the padded border.
		frameRect.set(padding, padding, width - padding, height - padding);

		// 允许范围
		RectF rectF = new RectF(padding + width * percentage,
				padding + height * percentage,
				width - width * percentage - padding,
				height - height * percentage - padding);
		// Example: width 900, height 500, padding 0, percentage 0.1 give the allowed rectangle
		// 90,50 to 810,450.
		path.addRect(rectF, Path.Direction.CCW);

		float percent = 0.56f;
		// Example: width 900, height 500 give offsets 198 and 110, so the cutout is 504 by 280,
		// 56% of each side, centred.
		float xOffset = (width - width * percent) / 2;
		float yOffset = (height - height * percent) / 2;
		// Only the rectangle area sets cutoutRect, so getCutout lays it out for every draw-area
		// type.
		cutoutRect.set(xOffset, yOffset, width - xOffset, height - yOffset);

		return new ClipArea(rectF, path);
	}

	/*
	 * 根据drawAreaType选择图片的裁剪区域
	 * @return - 裁剪边框
	 */
	private ClipArea getDrawArea() {
		ClipArea clipArea;
		switch (drawAreaType) {
			case 0:
				clipArea = createRectDrawArea();
				break;
			case 1:
				clipArea = createRoundRectDrawArea();
				break;
			case 2:
				clipArea = createArrowDrawArea();
				break;
			case 3:
				clipArea = createDiamondDrawArea();
				break;
			default:
				clipArea = createRectDrawArea();
		}

		return clipArea;
	}

	/*
	 * 合适的图片显示边框
	 * @return - 圆角矩形的可用显示区域
	 */
	private ClipArea createRoundRectDrawArea() {
		Path path = new Path();
		// The round-rectangle, arrow and diamond shapes use getMeasuredWidth and
		// getMeasuredHeight, so the setDisplaySize fallback does not apply to them.
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		RectF rectF = new RectF(padding, padding, width - padding, height - padding);

		// Radii go clockwise from the top-left corner, with x and y equal per corner, which gives
		// circular corners.
		path.addRoundRect(rectF, new float[]{
				topLeftRadius, topLeftRadius, topRightRadius, topRightRadius,
				bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius},
				Path.Direction.CCW);

		return new ClipArea(rectF, path);
	}

	/*
	 * 合适的图片显示边框
	 * @return - 箭头形使用区域
	 */
	private ClipArea createArrowDrawArea() {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		RectF rectF = new RectF(padding, padding, width - padding, height - padding);

		Path path = new Path();
		// The left edge is a notch that runs from the top-left corner in to a point one fifth
		// across at mid height, then back out to the bottom-left. width / 5 and height / 2 are
		// integer divisions.
		path.moveTo(padding, padding);
		path.lineTo(width / 5, height / 2);
		path.lineTo(padding, height - padding);

		path.lineTo(width - padding - bottomRightRadius, height - padding);
		// Sweep from 90 back to 0 degrees on the bottom-right corner oval; a radius larger than
		// half the side makes the oval go past the bounds.
		path.arcTo(new RectF(width - padding - bottomRightRadius * 2, height - padding - bottomRightRadius * 2,
				width - padding, height - padding), 90, -90f);
		path.lineTo(width - padding, height - padding - bottomRightRadius);

		// The top-right corner is a -90 degree sweep from 0 on an oval of diameter 2 *
		// topRightRadius, and close() draws the straight top edge back to the start.
		path.lineTo(width - padding, padding + topRightRadius);
		path.arcTo(new RectF(width - padding - topRightRadius * 2, padding, width - padding, padding + topRightRadius * 2),
				0, -90f);
		path.lineTo(width - padding - topRightRadius, padding);
		path.close();

		return new ClipArea(rectF, path);
	}

	/*
	 * 合适的图片显示边框
	 * @return - 菱形边框范围
	 */
	private ClipArea createDiamondDrawArea() {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		RectF rectF = new RectF(padding, padding, width - padding, height - padding);

		Path path = new Path();
		// The vertices are the midpoints of the padded rectangle's sides, with the centre lines at
		// integer halves of the measured size.
		path.moveTo(padding, height / 2);
		path.lineTo(width / 2, padding);
		path.lineTo(width - padding, height / 2);
		path.lineTo(width / 2, height - padding);
		path.close();

		return new ClipArea(rectF, path);
	}

	/*
	 * 更新字号，如果需要的话
	 */
	private void updateTextSize() {
		// The search stops when the bracket is narrower than textSizePrecision, 0.5px.
		fitText(textPaint, minTextSize, maxTextSize, maxLines, textSizePrecision);

		// The field mirrors the paint's final size, so getTextSize reports the fitted value.
		textSize = textPaint.getTextSize();
	}

	/*
	 * 设置图片
	 * @param drawable - 设定图片，与Drawable对象
	 */
	private void setupPiece(Drawable drawable) {
		// The clip area is computed from the size and percentage at the moment a picture is set;
		// nothing shown rebuilds it later. For the rectangle it also rewrites frameRect and
		// cutoutRect.
		ClipArea clipArea = getDrawArea();

		Matrix matrix = MatrixUtils.createMatrix(clipArea, drawable, extraSize);
		// A new ImageTransform replaces any previous piece, so earlier moves, zooms and rotations
		// are dropped.
		handlePiece = new ImageTransform(drawable, clipArea, matrix);

		handlePiece.setAnimDuration(pieceAnimDuration);
	}

	/*
	 * 缩放图片
	 * @param scale - 缩放值
	 */
	public void setPieceScale(float scale) {
		if (handlePiece != null) {
			handlePiece.scale(scale);

			handlePiece.saveMatrix();

			invalidate();
		}
	}

	public void setDisplaySize(int width, int height) {
		// Only read while the measured size is 0.
		displayWidth = width;
		displayHeight = height;
	}

	/*
	 * 设置Bitmap图片
	 * @param bitmap - Bitmap图片对象
	 * @param frameRate - 图片适合的系数
	 */
	public void setBitmap(Bitmap bitmap, float frameRate) {
		BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
		// Anti-aliasing and bitmap filtering smooth the picture once it is scaled or rotated.
		bitmapDrawable.setAntiAlias(true);
		bitmapDrawable.setFilterBitmap(true);
		setDrawable(bitmapDrawable, frameRate);
	}

	/*
	 * 设置Drawable
	 * @param drawable - 图片的Drawable对象
	 * @param frameRate - 显示边框，用于剪裁它
	 */
	public void setDrawable(Drawable drawable, float frameRate) {
		// A new picture always hides the add icon. frameRate is stored before setupPiece so that
		// the rectangle clip is built with it.
		showAddIcon = false;
		percentage = frameRate;
		setupPiece(drawable);
		invalidate();
	}

	public boolean isShowAddIcon() {
		return showAddIcon;
	}

	/*
	 * 水平翻转图片
	 */
	public void flipPieceHorizontal() {
		if (handlePiece != null) {
			handlePiece.flipHorizontal();
			handlePiece.saveMatrix();
			invalidate();
		}
	}

	/*
	 * 垂直翻转图片
	 */
	public void flipPieceVertical() {
		if (handlePiece != null) {
			handlePiece.flipVertical();
			handlePiece.saveMatrix();
			invalidate();
		}
	}

	/*
	 * 顺时针旋转图片
	 */
	public void rotatePieceClockwise() {
		if (handlePiece != null) {
			handlePiece.rotate(90);
			handlePiece.saveMatrix();
			invalidate();
		}
	}

	/*
	 * 逆时针旋转图片
	 */
	public void rotatePieceCounterClockwise() {
		if (handlePiece != null) {
			handlePiece.rotate(-90);
			handlePiece.saveMatrix();
			invalidate();
		}
	}

	/*
	 * 将视图生成Bitmap
	 * return - 生成后的Bitmap对象
	 */
	public Bitmap captureView() {
		// RGB_565 has no alpha, so the white fill stands in for transparency. Before layout
		// getWidth and getHeight are 0, and createBitmap throws.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		draw(canvas);
		return bitmap;
	}

	/**
	 * 获取模板照片镂空后的bitmap
	 *
	 * @return bitmap
	 */
	public Bitmap getCutout() {
		// showMask is turned off for the capture and restored afterwards.
		boolean maskShown = showMask;
		showMask = false;
		// The returned ClipArea is dropped; the call also rewrites frameRect.
		createRectDrawArea();

		// Throws if cutoutRect lies partly outside the captured bitmap or has a zero size, for
		// example on a view that was never measured.
		Bitmap cutoutBitmap = Bitmap.createBitmap(captureView(), (int) cutoutRect.left, (int) cutoutRect.top,
				(int) cutoutRect.width(), (int) cutoutRect.height());
		showMask = maskShown;
		// ARGB_8888 keeps an alpha channel, so pixels outside the face mask end up transparent.
		Bitmap result = Bitmap.createBitmap(cutoutBitmap.getWidth(), cutoutBitmap.getHeight(),
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(result);
		// The mask resource is decoded and stretched to the cutout size without filtering, then
		// drawn first as the destination.
		canvas.drawBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), customFacesMaskRid),
				cutoutBitmap.getWidth(), cutoutBitmap.getHeight(), false), 0, 0, fillPaint);
		// SRC_IN keeps the cutout's pixels only where the mask drawn below has alpha, scaled by
		// that alpha.
		fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		canvas.drawBitmap(cutoutBitmap, 0, 0, fillPaint);
		// Clearing the xfermode returns fillPaint to normal drawing for its next use.
		fillPaint.setXfermode(null);

		return result;
	}

	/**
	 * get the value of view's height
	 */
	public int getDisplayHeight() {
		// The measured size wins once the view is measured; a measured 0 falls back to
		// setDisplaySize's value.
		return getMeasuredHeight() == 0 ? displayHeight : getMeasuredHeight();
	}

	/**
	 * get the value of view's width
	 */
	public int getDisplayWidth() {
		return getMeasuredWidth() == 0 ? displayWidth : getMeasuredWidth();
	}

	/* Get the current image
	 * @return the current image for processing
	 */
	public ImageTransform getHandlePiece() {
		return handlePiece;
	}

	public float getPercentage() {
		return percentage;
	}

	public int getTextBgColor() {
		return textBgColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public String getTextContent() {
		return customText;
	}

	public float getTextSize() {
		return textSize;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Layers from the bottom: white, template, then either the add icon or the picture, then
		// the mask, with the caption on top.
		canvas.drawColor(Color.WHITE);

		drawTemplate(canvas);

		if (showAddIcon) {
			drawAddIcon(canvas);
		} else if (handlePiece != null) {
			handlePiece.draw(canvas);
		}

		drawMask(canvas);

		drawText(canvas);
	}

	/*
	 * 在视图中央绘制+号图标
	 * @param canvas - 要绘入的画布
	 */
	private void drawAddIcon(Canvas canvas) {
		// The icon is centred at its intrinsic size. Example: a 900x500 view and a 96x96 icon give
		// bounds 402,202 to 498,298.
		int left = (getWidth() - addIconDrawable.getIntrinsicWidth()) / 2;
		int top = (getHeight() - addIconDrawable.getIntrinsicHeight()) / 2;
		int right = (getWidth() + addIconDrawable.getIntrinsicWidth()) / 2;
		int bottom = (getHeight() + addIconDrawable.getIntrinsicHeight()) / 2;
		addIconDrawable.setBounds(left, top, right, bottom);
		addIconDrawable.draw(canvas);
	}

	/*
	 * 在底部显示自定义文本
	 * @param canvas - 要绘入的画布
	 */
	private void drawText(Canvas canvas) {
		if (!customText.isEmpty()) {
			float oneLineHeight = TextMetrics.measureTextHeight(textPaint);
			// Only this area's horizontal centre is used; with the centre-aligned paint the
			// caption sits midway between x 20 and width minus 20.
			RectF privateArea = new RectF(20, getMeasuredHeight() - oneLineHeight - 20,
					getDisplayWidth() - 20, getDisplayHeight() - 20);

			// The baseline is a fixed 40px above the measured bottom, whatever the text height.
			float currentBaseLine = getMeasuredHeight() - 40;

			canvas.drawText(customText, privateArea.centerX(), currentBaseLine, textPaint);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = getMeasuredWidth();
		// Example: measured width 1080 and aspectRatio 1.5 give height 720, which replaces
		// whatever height the parent offered.
		int height = aspectRatio != 0 ? (int) (width / aspectRatio) : getMeasuredHeight();

		setMeasuredDimension(width, height);
	}

	/*
	 * 处理拖动、缩放与旋转的触摸事件
	 * @param event - 触摸事件
	 * @return 是否消费了该事件
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!onTouchable) {
			return super.onTouchEvent(event);
		}

		int action = event.getAction();
		// Masking strips the pointer index bits, so ACTION_POINTER_DOWN matches for any extra
		// finger.
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				onPointerDown(event);

				// onPointerDown has just set DRAG, so the piece's matrix is saved at the start of
				// each one-finger gesture.
				updatePieceAfterTouch(event);

				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Distance, angle and midpoint are sampled before onPointerDown turns DRAG into
				// ZOOM, which fixes the reference values for later zoom moves.
				startDistance = getFingerDistance(event);
				startAngle = getFingerAngle(event);
				computeMidPoint(event, midPoint);

				onPointerDown(event);
				break;
			case MotionEvent.ACTION_MOVE:
				movePiece(event);

				// Moving more than 10px on either axis before the 500 ms delay cancels the switch
				// to SWAP; once in SWAP the mode stays until release.
				if ((Math.abs(event.getX() - downX) > 10 || Math.abs(event.getY() - downY) > 10) && actionMode != ActionMode.SWAP) {
					removeCallbacks(swapModeRunnable);
				}

				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				actionMode = ActionMode.NONE;
				removeCallbacks(swapModeRunnable);
				break;
		}

		// Every event triggers a redraw and is consumed, so the view keeps getting the rest of the
		// gesture.
		invalidate();
		return true;
	}

	private void onPointerDown(MotionEvent event) {
		// A second finger only turns a drag into a zoom; from NONE or SWAP the mode is left as it
		// is.
		if (event.getPointerCount() == 1) {
			actionMode = ActionMode.DRAG;
			postDelayed(swapModeRunnable, 500);
		} else if (event.getPointerCount() > 1 && actionMode == ActionMode.DRAG) {
			actionMode = ActionMode.ZOOM;
		}
	}

	/**
	 * Posted by onPointerDown and removed on release, cancel or early movement; it only changes
	 * the mode and redraws.
	 */
	private Runnable swapModeRunnable = new Runnable() {
		@Override
		public void run() {
			actionMode = ActionMode.SWAP;
			invalidate();
		}
	};

	private void computeMidPoint(MotionEvent event, PointF midPoint) {
		midPoint.x = (event.getX(0) + event.getX(1)) / 2.0f;
		midPoint.y = (event.getY(0) + event.getY(1)) / 2.0f;
	}

	/*
	 * 平移图片
	 * @param event - 触摸事件对象
	 */
	private void movePiece(MotionEvent event) {
		// SWAP moves the picture the same way as DRAG; NONE ignores the move.
		switch (actionMode) {
			case DRAG:
				dragPiece(handlePiece, event);
				break;
			case ZOOM:
				zoomPiece(handlePiece, event);
				break;
			case SWAP:
				dragPiece(handlePiece, event);
				break;
			default:
				break;
		}
	}

	/*
	 * 更新图片关联的矩阵
	 * @param event - 触摸事件对象
	 */
	private void updatePieceAfterTouch(MotionEvent event) {
		// Before any picture is set there is nothing to save.
		if (handlePiece == null) {
			return;
		}
		// Only called at ACTION_DOWN, where the mode is already DRAG.
		switch (actionMode) {
			case DRAG:
				handlePiece.saveMatrix();
				break;
			case ZOOM:
				handlePiece.saveMatrix();
				break;
			default:
				break;
		}
	}

	/*
	 * 拖动图片
	 * @param piece - 要拖动的图片
	 * @param event - 触摸事件
	 */
	private void dragPiece(ImageTransform piece, MotionEvent event) {
		if (piece != null && event != null) {
			// The offset is measured from the down point, not the previous move, so translateTo
			// always receives the total displacement.
			piece.translateTo(event.getX() - downX, event.getY() - downY);
		}
	}

	/*
	 * 缩放、旋转图片
	 * @param piece - 要变换的图片
	 * @param event - 触摸事件
	 */
	private void zoomPiece(ImageTransform piece, MotionEvent event) {
		if (piece != null && event != null && event.getPointerCount() >= 2) {
			// Example: fingers that started 200px apart and are now 300px apart give scale 1.5 on
			// both axes. The rotation is the change in finger angle since the second finger went
			// down.
			float scale = getFingerDistance(event) / startDistance;
			piece.transformFromSaved(scale, scale, getFingerAngle(event) - startAngle, midPoint, event.getX() - downX, event.getY() - downY);
		}
	}

	/*
	 * 获取触摸手指间距
	 * @param event - 触摸事件
	 * @return 结果是触摸间距
	 */
	private float getFingerDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		// Example: pointers at (100,100) and (400,500) differ by 300 and 400, so the distance is
		// 500.
		return (float) Math.sqrt(x * x + y * y);
	}

	/*
	 * 获取两指连线的角度
	 * @param event - 触摸事件
	 * @return 角度值
	 */
	private float getFingerAngle(MotionEvent event) {
		double deltaX = event.getX(0) - event.getX(1);
		double deltaY = event.getY(0) - event.getY(1);
		// atan2 keeps the full -180 to 180 range, and screen y grows downward. Example: dx 0, dy
		// 100 gives 90 degrees.
		double radians = Math.atan2(deltaY, deltaX);

		return (float) Math.toDegrees(radians);
	}

	public void setDrawEmotion(boolean drawEmotion) {
		customDrawEmotion = drawEmotion;
	}

	/*
	 * 设置计算图片矩阵时使用的额外尺寸
	 */
	public void setExtrasize(float extraSize) {
		// Takes effect at the next setDrawable or setBitmap, when setupPiece passes it to
		// createMatrix.
		this.extraSize = extraSize;
	}

	/*
	 * 设置裁剪头像时使用的遮罩图片资源
	 */
	public void setFacesMaskRid(int facesMaskRid) {
		// getCutout reads this on each call, so the mask can change between cutouts.
		customFacesMaskRid = facesMaskRid;
	}

	/*
	 * 设置覆盖在图片上的遮罩
	 */
	public void setMaskDrawable(Drawable drawable) {
		// Drawn only while showMask is on and the add icon is hidden.
		maskDrawable = drawable;
		invalidate();
	}

	/*
	 * 设置是否处理触摸事件
	 */
	public void setOnTouchable(boolean b) {
		onTouchable = b;
	}

	/*
	 * 设置是否绘制轮廓
	 */
	public void setOutline(boolean outline) {
		customOutline = outline;
		invalidate();
	}

	public void setPercentage(float percentage) {
		// setDrawable replaces this value with its frameRate before it builds the clip area.
		this.percentage = percentage;
	}

	public void setShowAddIcon(boolean show) {
		// No invalidate here, so the icon appears or disappears at the next redraw.
		showAddIcon = show;
	}

	/*
	 * 设置是否显示遮罩
	 */
	public void setShowMask(boolean showMask) {
		// No invalidate here; the change shows at the next redraw.
		this.showMask = showMask;
	}

	/*
	 * 设置模板图片
	 */
	public void setTemplateDrawable(Drawable drawable) {
		// Drawn behind the picture on every onDraw.
		templateDrawable = drawable;
		invalidate();
	}

 	public void setTextBgColor(int color) {
		textBgColor = color;
	}

	public void setTextColor(int color) {
		textColor = color;
		textPaint.setColor(textColor);
		invalidate();
	}

	public void setTextContent(String content) {
		customText = content;
		// The caption size is refitted to the view's current width; before layout the width is 0
		// and the size stays as it was.
		updateTextSize();

		invalidate();
	}

	public void setTextSize(int sp) {
		// The value goes to the paint as pixels, skips the fit, and lasts until the next
		// setTextContent refits it.
		textSize = sp;
		textPaint.setTextSize(textSize);
		invalidate();
	}

	/*
	 * 设置文本是否需要垂直
	 */
	public void setTextVertical(boolean vertical) {
		customTextVertical = vertical;
		invalidate();
	}

	public void setValues(float[] values) {
		this.values = values;
	}
}
