/*
 * Animates with one Runnable reposted every FRAME_MS. Each nextFrame ages, moves and drops sparks
 * by the real elapsed time, adds a burst every BURST_INTERVAL_MS and invalidates, and onDraw
 * paints the list with alpha fading over each spark's life. The state field gates the loop, so a
 * posted frame that arrives after a stop or pause does nothing. run resets lastFrame, so time
 * spent paused is not applied on resume.
 */
package com.obrorix.loyaltyoperator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Layout that draws fireworks behind its children: bursts of sparks at random places, falling
 * and fading. It starts when attached to a window, pauses while that window is hidden and stops
 * with stop().
 */
public class FireworkLayout extends FrameLayout {

	/** Time between two frames (about 60 per second). */
	private static final long FRAME_MS = 16;
	private static final int SPARKS_PER_BURST = 48;
	private static final long BURST_INTERVAL_MS = 700;
	/**
	 * Alpha falls linearly over this life; with a burst every 700 ms, about two bursts, roughly 96
	 * sparks, are alive at once.
	 */
	private static final long SPARK_LIFE_MS = 1400;
	/** Spark speed, in dp per ms. */
	private static final float MAX_SPEED = 0.35f;
	/** Fall acceleration, in dp per ms². */
	private static final float GRAVITY = 0.0004f;
	private static final float SPARK_RADIUS = 3f;
	/**
	 * Each burst takes one of these colors; onDraw overwrites the alpha per spark.
	 */
	private static final int[] COLORS = { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.MAGENTA,
			Color.WHITE, 0xFFFF9800 };

	private final List<Spark> sparks = new ArrayList<>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Random random = new Random();
	private final float density;
	private AnimateState state = AnimateState.asReady;
	private long lastFrame;
	/**
	 * Milliseconds since the last burst; onAttachedToWindow sets it to the interval so the first
	 * laid-out frame bursts at once.
	 */
	private long sinceBurst;

	/**
	 * One shared instance, so removeCallbacks in stop and on hiding can cancel the pending post.
	 */
	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			nextFrame();
		}
	};

	public FireworkLayout(Context context) {
		this(context, null);
	}

	public FireworkLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FireworkLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		density = getResources().getDisplayMetrics().density;
		// A ViewGroup skips onDraw unless told otherwise.
		setWillNotDraw(false);
	}

	/**
	 * Ends the fireworks and clears them. They start again only if the view is attached anew.
	 */
	public void stop() {
		state = AnimateState.asReady;
		removeCallbacks(frame);
		sparks.clear();
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Only a stopped view starts here; detaching calls stop, so attaching again restarts with
		// an empty spark list.
		if (state == AnimateState.asReady) {
			sinceBurst = BURST_INTERVAL_MS;
			run();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		stop();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Pausing keeps the sparks where they are.
		if (visibility != VISIBLE && state == AnimateState.asRunning) {
			state = AnimateState.asPause;
			removeCallbacks(frame);
		} else if (visibility == VISIBLE && state == AnimateState.asPause) {
			run();
		}
	}

	private void run() {
		state = AnimateState.asRunning;
		lastFrame = SystemClock.uptimeMillis();
		postDelayed(frame, FRAME_MS);
	}

	private void nextFrame() {
		if (state != AnimateState.asRunning) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		long dt = now - lastFrame;
		lastFrame = now;

		Iterator<Spark> it = sparks.iterator();
		while (it.hasNext()) {
			Spark s = it.next();
			s.age += dt;
			if (s.age >= SPARK_LIFE_MS) {
				it.remove();
			} else {
				s.x += s.vx * dt;
				s.y += s.vy * dt;
				// Position moves with the old velocity before gravity updates it; after 1400 ms
				// gravity has added 0.56 dp/ms downward.
				s.vy += GRAVITY * density * dt;
			}
		}

		sinceBurst += dt;
		// Before layout the size is 0 and sinceBurst keeps growing, so the burst comes on the
		// first frame with a size. Example: width 1000 puts x between 150 and 850.
		if (sinceBurst >= BURST_INTERVAL_MS && getWidth() > 0 && getHeight() > 0) {
			sinceBurst = 0;
			burst(getWidth() * (0.15f + 0.7f * random.nextFloat()), getHeight() * (0.15f + 0.4f * random.nextFloat()));
		}

		invalidate();
		postDelayed(frame, FRAME_MS);
	}

	private void burst(float x, float y) {
		int color = COLORS[random.nextInt(COLORS.length)];
		for (int i = 0; i < SPARKS_PER_BURST; i++) {
			double angle = 2 * Math.PI * random.nextDouble();
			// Speed is 30 to 100% of MAX_SPEED, 0.105 to 0.35 dp/ms, scaled by density into px/ms.
			float speed = MAX_SPEED * density * (0.3f + 0.7f * random.nextFloat());
			sparks.add(new Spark(x, y, (float) Math.cos(angle) * speed, (float) Math.sin(angle) * speed, color));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Spark s : sparks) {
			paint.setColor(s.color);
			// Example: a spark 700 ms old out of 1400 gets alpha 255 × 0.5 = 127.
			paint.setAlpha((int) (255 * (1f - (float) s.age / SPARK_LIFE_MS)));
			canvas.drawCircle(s.x, s.y, SPARK_RADIUS * density, paint);
		}
	}

	private static class Spark {
		float x;
		float y;
		float vx;
		float vy;
		final int color;
		long age;

		Spark(float x, float y, float vx, float vy, int color) {
			this.x = x;
			this.y = y;
			this.vx = vx;
			this.vy = vy;
			this.color = color;
		}
	}
}
