/*
 * A vertical picker that draws an adapter's item texts in rows around the centre and tracks the
 * centred index. Drags and flings both feed doScroll, which adds to a pixel offset and moves
 * currentItem whenever that offset passes half a row; setCurrentItem then notifies the listeners.
 * A fling runs through a Scroller that a posted runnable polls. The offset snaps back to 0 when a
 * drag ends or a fling stops.
 */
package com.example.carhelp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.example.carhelp.city.adapter.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚轮选择器：拖动或快速滑动切换当前项，当前项显示在中间
 */
public class WheelView extends View {
	private ArrayWheelAdapter<?> adapter;
	private int visibleItems = 5;
	private int currentItem = 0;
	private int itemHeight;
	/** 当前项相对中间位置的偏移（像素），向下为正 */
	private float offset;
	private int lastScrollY;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final GestureDetector gestureDetector;
	private final Scroller scroller;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		paint.setTextSize(18 * density);
		paint.setTextAlign(Paint.Align.CENTER);
		itemHeight = (int) (40 * density);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops any running fling so the finger takes over.
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceY is the previous position minus the current one, so it is negated:
				// dragging down gives a positive delta.
				doScroll(-distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				lastScrollY = 0;
				// The fling starts at 0 with a range of 100 rows either way; flingStep turns its
				// positions into deltas through lastScrollY.
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -itemHeight * 100, itemHeight * 100);
				post(flingStep);
				return true;
			}
		});
	}

	private final Runnable flingStep = new Runnable() {
		public void run() {
			boolean more = scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			doScroll(y - lastScrollY);
			lastScrollY = y;
			// The runnable reposts itself until the scroller finishes, then drops any part-row
			// offset so the current item rests centred.
			if (more) {
				post(this);
			} else {
				offset = 0;
				invalidate();
			}
		}
	};

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		// A current index beyond the new adapter falls back to 0 without notifying the listeners.
		if (currentItem >= adapter.getItemsCount()) {
			currentItem = 0;
		}
		offset = 0;
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		// The index is clamped into range: asking for 10 with 4 items gives 3. Listeners hear only
		// of real changes.
		index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	/** 按手指移动的距离滚动，越过半个条目时切换当前项 */
	private void doScroll(float delta) {
		if (adapter == null) {
			return;
		}
		offset += delta;
		int index = currentItem;
		// Example: with an 80 px row, item 3, offset 0 and a delta of +130, the offset of 130 is
		// over 40, so it becomes 50 at item 2, and then -30 at item 1.
		while (offset > itemHeight / 2 && index > 0) {
			offset -= itemHeight;
			index--;
		}
		while (offset < -itemHeight / 2 && index < adapter.getItemsCount() - 1) {
			offset += itemHeight;
			index++;
		}
		// At the first or last item, an offset pointing past the end is dropped, so the wheel
		// can't be dragged beyond it.
		if (index == 0 && offset > 0 || index == adapter.getItemsCount() - 1 && offset < 0) {
			offset = 0;
		}
		setCurrentItem(index);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		// The detector runs first, so a fling started by this release has already set the scroller
		// running, and the snap is left to flingStep.
		if (event.getAction() == MotionEvent.ACTION_UP && scroller.isFinished()) {
			offset = 0;
			invalidate();
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// The preferred height is visibleItems rows, for example 5 × 40 dp = 200 dp; resolveSize
		// honours the parent's limit.
		int height = resolveSize(itemHeight * visibleItems, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int centerY = getHeight() / 2;
		paint.setColor(Color.parseColor("#ff6422"));
		canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, paint);
		canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, paint);
		if (adapter == null) {
			return;
		}
		float textOffset = -(paint.descent() + paint.ascent()) / 2;
		// One extra row beyond each half is drawn so rows sliding in at the edges are already
		// painted: with 5 visible rows, up to 3 rows above and 3 below are drawn.
		int half = visibleItems / 2 + 1;
		for (int i = currentItem - half; i <= currentItem + half; i++) {
			if (i < 0 || i >= adapter.getItemsCount()) {
				continue;
			}
			float y = centerY + (i - currentItem) * itemHeight + offset;
			paint.setColor(i == currentItem ? Color.parseColor("#3c3c3c") : Color.parseColor("#999999"));
			canvas.drawText(adapter.getItemText(i).toString(), getWidth() / 2, y + textOffset, paint);
		}
	}
}
