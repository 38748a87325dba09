/*
 * Turns a standard horizontal ProgressBar into a looping, never-ending animation. The constructor
 * swaps in a mutated copy of the platform's horizontal progress drawable with plain colored
 * layers, fixes the maximum at 1000, then calls setIndeterminate(true) to start the animator. The
 * animator drives both progress and secondaryProgress from 0 to 1000 with different easing, so on
 * each cycle the two values move apart and then meet again. The animator field is the only state
 * shared between the start logic and the running check.
 */
package app.progress;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ProgressBar;

public class AnimatedProgressBar extends ProgressBar {

	private Animator animator;
	/**
	 * Length of one animation cycle in milliseconds, read once from the platform's long animation
	 * time.
	 */
	private final int duration;

	public AnimatedProgressBar(Context context) {
		this(context, null, -1);
	}

	public AnimatedProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		Resources resources = context.getResources();
		duration = resources.getInteger(android.R.integer.config_longAnimTime);

		Drawable backgroundDrawable = resources.getDrawable(android.R.drawable.progress_horizontal);
		setProgressDrawable(backgroundDrawable);

		int backgroundColor = Color.GRAY;
		int foregroundColor = Color.BLUE;

		applyColors(backgroundColor, foregroundColor);

		// Must match the 1000 end value used by createObjectAnimator, so one cycle sweeps from
		// empty to full.
		setMax(1000);

		// reset the base state, then start the looping animation
		super.setIndeterminate(false);
		if (animator != null) animator.cancel();
		setIndeterminate(true);
	}

	private ShapeDrawable createColoredShape(int color) {
		ShapeDrawable d = new ShapeDrawable();
		setShapeColor(d, color);
		return d;
	}

	private boolean isAnimatorRunning() {
		// isStarted also counts an animator that is started but still in its start delay, so a
		// repeated call will not stack a second animator.
		return animator != null && animator.isStarted();
	}

	private Animator createAnimator() {
		AnimatorSet set = new AnimatorSet();
		// Both properties run the same 0 to 1000 range at the same time but with opposite easing.
		// Halfway through a cycle the decelerating secondaryProgress is near 750 while the
		// accelerating progress is near 250, so the gap between them widens and then closes at
		// 1000.
		set.playTogether(
			createObjectAnimator("secondaryProgress", new DecelerateInterpolator()),
			createObjectAnimator("progress", new AccelerateInterpolator()));

		// Setting the duration on the set also applies it to each child animator.
		set.setDuration(duration);
		return set;
	}

	private ObjectAnimator createObjectAnimator(String property,
												Interpolator interpolator) {

		ObjectAnimator animator = ObjectAnimator.ofInt(this, property, 0, 1000);

		animator.setInterpolator(interpolator);
		animator.setDuration(duration);
		animator.setRepeatMode(ObjectAnimator.RESTART);
		// The children repeat forever, so the set started by setIndeterminate never finishes on
		// its own.
		animator.setRepeatCount(ObjectAnimator.INFINITE);
		return animator;
	}

	private Drawable createClipDrawable(int color) {
		ShapeDrawable shapeDrawable = createColoredShape(color);

		// Clipping from the start edge makes the visible width follow the level that ProgressBar
		// derives from progress divided by max.
		return new ClipDrawable(shapeDrawable, Gravity.START, ClipDrawable.HORIZONTAL);
	}

	private void applyColors(int background, int foreground) {

		// The cast holds for the drawable set in the constructor, which is a layer list; null
		// means there is no progress drawable and nothing is recolored.
		LayerDrawable drawable = (LayerDrawable)getProgressDrawable();
		if (drawable == null) return;

		// mutate gives this drawable its own state, so the replaced layers do not leak to other
		// bars that loaded the same resource.
		drawable.mutate();
		drawable.setDrawableByLayerId(
			android.R.id.background, createColoredShape(background));
		// The progress layer takes the background color, not the foreground one; only the
		// secondary progress layer is drawn in the foreground color.
		drawable.setDrawableByLayerId(
			android.R.id.progress, createClipDrawable(background));
		drawable.setDrawableByLayerId(
			android.R.id.secondaryProgress, createClipDrawable(foreground));
	}

	private void setShapeColor(ShapeDrawable shapeDrawable, int color) {
		Paint p = shapeDrawable.getPaint();
		p.setColor(color);
	}

	@Override
	public synchronized void setIndeterminate(boolean indeterminate) {
		// The argument is never read: any call starts a fresh animator unless one is already
		// started, and no call here stops it.
		if (isAnimatorRunning()) return;

		animator = createAnimator();
		animator.setTarget(this);
		animator.start();
	}
}
