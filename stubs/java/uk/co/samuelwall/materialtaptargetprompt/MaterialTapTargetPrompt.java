// Stand-in for material-tap-target-prompt 1.x's MaterialTapTargetPrompt: show() lays a plain PromptView over the activity's decor; touching it hides the prompt (finish when the focal circle is touched, else dismiss) and tells the OnHidePromptListener.
package uk.co.samuelwall.materialtaptargetprompt;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class MaterialTapTargetPrompt {

    private final Activity activity;
    private final PromptView view;
    private final OnHidePromptListener onHidePromptListener;

    MaterialTapTargetPrompt(Builder builder) {
        this.activity = builder.activity;
        this.onHidePromptListener = builder.onHidePromptListener;
        this.view = new PromptView(activity, this, builder);
    }

    /** Adds the prompt view over the activity's content. */
    public void show() {
        if (view.getParent() == null) {
            ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** Removes the prompt after its target was used. */
    public void finish() {
        remove();
    }

    /** Removes the prompt without its target being used. */
    public void dismiss() {
        remove();
    }

    private void remove() {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
            if (onHidePromptListener != null) {
                onHidePromptListener.onHidePromptComplete();
            }
        }
    }

    void onPromptTouched(MotionEvent event, boolean tappedTarget) {
        if (onHidePromptListener != null) {
            onHidePromptListener.onHidePrompt(event, tappedTarget);
        }
        if (tappedTarget) {
            finish();
        } else {
            dismiss();
        }
    }

    /** The view that show() adds: the background and focal circles, the icon and the two texts. */
    public static class PromptView extends View {

        private final MaterialTapTargetPrompt prompt;
        private final Builder options;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PromptView(Context context, MaterialTapTargetPrompt prompt, Builder options) {
            super(context);
            this.prompt = prompt;
            this.options = options;
        }

        public CharSequence getPrimaryText() {
            return options.primaryText;
        }

        public CharSequence getSecondaryText() {
            return options.secondaryText;
        }

        /** The focal centre in this view's coordinates. */
        float[] focalCentre() {
            if (options.targetView != null) {
                int[] target = new int[2];
                int[] self = new int[2];
                options.targetView.getLocationInWindow(target);
                getLocationInWindow(self);
                return new float[]{target[0] - self[0] + options.targetView.getWidth() / 2f,
                        target[1] - self[1] + options.targetView.getHeight() / 2f};
            }
            return new float[]{options.centreLeft, options.centreTop};
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float[] c = focalCentre();
            float radius = options.focalRadius;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(options.backgroundColour);
            canvas.drawCircle(c[0], c[1], radius * 6, paint);
            paint.setColor(options.focalColour);
            canvas.drawCircle(c[0], c[1], radius, paint);
            if (options.iconDrawable != null) {
                Drawable icon = options.iconDrawable;
                int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : (int) radius;
                int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : (int) radius;
                icon.setBounds((int) (c[0] - w / 2f), (int) (c[1] - h / 2f), (int) (c[0] + w / 2f), (int) (c[1] + h / 2f));
                if (options.iconTint != null) {
                    icon.setTintList(options.iconTint);
                }
                icon.draw(canvas);
            }
            paint.setColor(options.primaryTextColour);
            paint.setTextSize(22 * getResources().getDisplayMetrics().density);
            float textTop = c[1] + radius * 1.5f;
            if (options.primaryText != null) {
                canvas.drawText(options.primaryText.toString(), radius, textTop, paint);
            }
            paint.setTextSize(18 * getResources().getDisplayMetrics().density);
            paint.setAlpha(179);
            if (options.secondaryText != null) {
                canvas.drawText(options.secondaryText.toString(), radius, textTop + paint.getTextSize() * 1.5f, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                return true;
            }
            float[] c = focalCentre();
            float dx = event.getX() - c[0];
            float dy = event.getY() - c[1];
            boolean tappedTarget = dx * dx + dy * dy < options.focalRadius * options.focalRadius;
            prompt.onPromptTouched(event, tappedTarget);
            return true;
        }
    }

    public static class Builder {

        private final Activity activity;
        private boolean targetSet;
        private View targetView;
        private float centreLeft;
        private float centreTop;
        private String primaryText;
        private String secondaryText;
        private int primaryTextColour = Color.WHITE;
        private int backgroundColour = Color.argb(244, 63, 81, 181);
        private int focalColour = Color.WHITE;
        private float focalRadius;
        private Drawable iconDrawable;
        private ColorStateList iconTint;
        private OnHidePromptListener onHidePromptListener;

        public Builder(Activity activity) {
            this.activity = activity;
            this.focalRadius = 44 * activity.getResources().getDisplayMetrics().density;
        }

        public Builder setTarget(View target) {
            targetView = target;
            targetSet = true;
            return this;
        }

        /** The focal centre as a position in the activity's window. */
        public Builder setTarget(float left, float top) {
            targetView = null;
            centreLeft = left;
            centreTop = top;
            targetSet = true;
            return this;
        }

        public Builder setPrimaryText(int resId) {
            primaryText = activity.getString(resId);
            return this;
        }

        public Builder setPrimaryText(String text) {
            primaryText = text;
            return this;
        }

        public Builder setSecondaryText(int resId) {
            secondaryText = activity.getString(resId);
            return this;
        }

        public Builder setSecondaryText(String text) {
            secondaryText = text;
            return this;
        }

        public Builder setPrimaryTextColour(int colour) {
            primaryTextColour = colour;
            return this;
        }

        public Builder setBackgroundColour(int colour) {
            backgroundColour = colour;
            return this;
        }

        public Builder setFocalColour(int colour) {
            focalColour = colour;
            return this;
        }

        /** The focal circle's radius in pixels. */
        public Builder setFocalRadius(float radius) {
            focalRadius = radius;
            return this;
        }

        public Builder setIcon(int resId) {
            iconDrawable = activity.getDrawable(resId);
            return this;
        }

        public Builder setIconDrawable(Drawable drawable) {
            iconDrawable = drawable;
            return this;
        }

        public Builder setIconDrawableTintList(ColorStateList tint) {
            iconTint = tint;
            return this;
        }

        public Builder setOnHidePromptListener(OnHidePromptListener listener) {
            onHidePromptListener = listener;
            return this;
        }

        /** Null when no target or no text was set. */
        public MaterialTapTargetPrompt create() {
            if (!targetSet || (primaryText == null && secondaryText == null)) {
                return null;
            }
            return new MaterialTapTargetPrompt(this);
        }

        public MaterialTapTargetPrompt show() {
            MaterialTapTargetPrompt prompt = create();
            if (prompt != null) {
                prompt.show();
            }
            return prompt;
        }
    }

    public interface OnHidePromptListener {

        /** The prompt was touched and is about to go; tappedTarget tells whether the focal circle was touched. */
        void onHidePrompt(MotionEvent event, boolean tappedTarget);

        /** The prompt has been removed from view. */
        void onHidePromptComplete();
    }
}
