/*
 * Full-screen status overlay for a page loader. It switches among covering states (connecting,
 * update offer, updating, error) and an inline state where only a thin top progress bar remains.
 * Each state method rewrites the shared flags confirmation, connecting and updating, calls cover
 * to show or collapse the card, and either resets or keeps the progress. syncDots then starts or
 * cancels the dot animation from those flags and the view's visibility. The progress method only
 * moves the bar forward until resetProgress sets it back to zero, and the retry button runs a
 * pending confirmation once before falling back to the retry callback.
 */
package com.calmeria.work;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

final class StatusView extends FrameLayout {
    /**
     * The scroll area ends above the hint strip, and onSizeChanged changes its bottom margin
     * between 32dp and 40dp.
     */
    private final ScrollView content;
    private final LinearLayout center;
    private final LinearLayout card;
    private final ImageView logo;
    private final TextView title, description, detail, hint, retry;
    private final ProgressBar progress;
    private final LinearLayout dots;
    /**
     * dotsAnimator runs only while connecting and visible; progressAnimator is non-null only
     * during an 80ms step toward targetProgress.
     */
    private ValueAnimator dotsAnimator, progressAnimator;
    /**
     * Stays null until errorActions() is called; once set, error() also shows it and switches the
     * title and retry label.
     */
    private LinearLayout errorActions;
    /**
     * One-shot action that the retry button runs instead of onRetry; only updateAvailable sets it,
     * and loading, updating, loadingInline, error and the click itself clear it.
     */
    private Runnable confirmation;
    /**
     * Highest progress accepted since the last reset; the visible bar may still be animating
     * toward it.
     */
    private int targetProgress;
    /**
     * updating is kept through error() so the error hint can report an unfinished update;
     * connecting decides whether the dots animate.
     */
    private boolean updating, connecting;
    /**
     * Label written before the percentage in the hint, e.g. phase plus two spaces plus "40%".
     */
    private String phase = "";

    StatusView(Context context, Runnable onRetry) {
        super(context);
        setBackgroundColor(Color.rgb(0xf4, 0xf7, 0xfc));
        // Clickable so that taps on the covering overlay do not fall through to the views beneath
        // it.
        setClickable(true);
        content = new ScrollView(context);
        content.setFillViewport(true);
        content.setVerticalScrollBarEnabled(false);
        // Leaves room at the bottom for the hint, which is a direct child of this frame and sits
        // below the scroll area.
        LayoutParams covered = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        covered.bottomMargin = dp(40);
        addView(content, covered);
        center = new LinearLayout(context);
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER);
        content.addView(center, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(24), dp(24), dp(24), dp(24));
        // 352dp is the widest the card gets; onSizeChanged narrows it on small screens.
        center.addView(card, new LinearLayout.LayoutParams(dp(352), LayoutParams.WRAP_CONTENT));

        logo = new ImageView(context);
        logo.setImageResource(R.drawable.gtx_mark);
        logo.setContentDescription("CalmeRia");
        card.addView(logo, new LinearLayout.LayoutParams(dp(72), dp(72)));
        title = text("", 21, 0xff102a52, true);
        add(card, title, 28);
        description = text("", 14, 0xff102a52, false);
        description.setLineSpacing(dp(3), 1);
        add(card, description, 12);
        detail = text("", 12, 0xff73859e, false);
        add(card, detail, 7);

        dots = new LinearLayout(context);
        dots.setGravity(Gravity.CENTER);
        for (int color : new int[] { 0xff071d49, 0xff071d49, 0xff071d49 }) {
            View dot = new View(context);
            dot.setBackground(background(color, 4, 0));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(4), dp(4));
            params.setMargins(dp(4), 0, dp(4), 0);
            dots.addView(dot, params);
        }
        add(card, dots, 28);

        // The value runs from 0 to 3, one unit per dot, over 1200ms, so each dot peaks 400ms after
        // the previous one.
        dotsAnimator = ValueAnimator.ofFloat(0, 3);
        dotsAnimator.setDuration(1200);
        dotsAnimator.setRepeatCount(ValueAnimator.INFINITE);
        dotsAnimator.setInterpolator(new LinearInterpolator());
        dotsAnimator.addUpdateListener(animation -> {
            float phase = (float) animation.getAnimatedValue();
            for (int i = 0; i < dots.getChildCount(); i++) {
                float distance = Math.abs(phase - i);
                // Distance wraps around the three dots so the highlight passes smoothly from the
                // last dot back to the first; at 2.5, dot 0 gets min(2.5, 0.5) = 0.5 and alpha
                // 0.6, dot 1 gets 1.5 and alpha 0.2, and dot 2 gets 0.5 and alpha 0.6.
                distance = Math.min(distance, 3 - distance);
                dots.getChildAt(i).setAlpha(0.2f + 0.8f * Math.max(0, 1 - distance));
            }
        });

        retry = new Button(context);
        retry.setText("重新连接");
        retry.setTextSize(15);
        retry.setTextColor(0xffffffff);
        retry.setGravity(Gravity.CENTER);
        retry.setBackground(background(0xff436bf5, 14, 0));
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(dp(224), dp(46));
        retryParams.topMargin = dp(30);
        card.addView(retry, retryParams);
        retry.setOnClickListener(view -> {
            // The confirmation is cleared before it runs, and the button is disabled, so a second
            // tap cannot run it again; updateAvailable and error re-enable the button.
            Runnable action = confirmation;
            if (action != null) {
                confirmation = null;
                retry.setEnabled(false);
                action.run();
            } else onRetry.run();
        });
        retry.setFocusable(true);

        hint = text("", 11, 0xff73859e, false);
        LayoutParams bottom = new LayoutParams(LayoutParams.MATCH_PARENT, dp(36), Gravity.BOTTOM);
        bottom.bottomMargin = dp(8);
        addView(hint, bottom);

        // Determinate 0–100 bar pinned 2dp tall at the top; it is the only part still shown in
        // inline mode.
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setIndeterminate(false);
        progress.setProgressTintList(ColorStateList.valueOf(0xff436bf5));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xffe5e9f7));
        progress.setContentDescription("页面加载进度");
        addView(progress, new LayoutParams(LayoutParams.MATCH_PARENT, dp(2), Gravity.TOP));
        // Starts in the plain connecting state; layout params are still null here, so cover leaves
        // the height alone.
        loading(false);
    }

    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Converts dp to pixels with rounding, e.g. 24dp at density 2.75 gives 66 pixels.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Static, so it uses the system display density rather than this view's resources; the stroke
     * is 1 pixel wide, and a strokeColor of 0 means no stroke at all.
     */
    static GradientDrawable background(int color, int radius, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius * Resources.getSystem().getDisplayMetrics().density);
        if (strokeColor != 0) drawable.setStroke(1, strokeColor);
        return drawable;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // In inline mode cover() shrinks the view to 2dp, and skipping here keeps that thin strip
        // from triggering the compact layout.
        if (height <= dp(2)) return;
        LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams) card.getLayoutParams();
        // The card leaves 12dp on each side, up to 352dp; e.g. a 300dp-wide screen gives a 276dp
        // card, and the retry width becomes min(224, 276 − 48) = 224dp.
        cardParams.width = Math.max(0, Math.min(dp(352), width - dp(24)));
        card.setLayoutParams(cardParams);
        // Screens under 420dp tall get a smaller logo, tighter padding and smaller margins so the
        // card fits without scrolling.
        boolean compact = height < dp(420);
        int logoSize = dp(compact ? 40 : 72);
        logo.setLayoutParams(new LinearLayout.LayoutParams(logoSize, logoSize));
        card.setPadding(dp(24), dp(compact ? 8 : 24), dp(24), dp(compact ? 8 : 24));
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) title.getLayoutParams();
        titleParams.topMargin = dp(compact ? 10 : 28);
        title.setLayoutParams(titleParams);
        LinearLayout.LayoutParams retryParams = (LinearLayout.LayoutParams) retry.getLayoutParams();
        retryParams.width = Math.min(dp(224), Math.max(0, cardParams.width - dp(48)));
        retryParams.topMargin = dp(compact ? 16 : 30);
        retry.setLayoutParams(retryParams);
        LinearLayout.LayoutParams dotsParams = (LinearLayout.LayoutParams) dots.getLayoutParams();
        dotsParams.topMargin = dp(compact ? 16 : 28);
        dots.setLayoutParams(dotsParams);
        LayoutParams contentParams = (LayoutParams) content.getLayoutParams();
        contentParams.bottomMargin = dp(compact ? 32 : 40);
        content.setLayoutParams(contentParams);
    }

    /**
     * show=false collapses the overlay to a transparent, non-clickable 2dp strip, so only the
     * progress bar stays visible and touches reach the page below.
     */
    private void cover(boolean show) {
        content.setVisibility(show ? VISIBLE : GONE);
        center.setVisibility(show ? VISIBLE : GONE);
        hint.setVisibility(show ? VISIBLE : GONE);
        setBackgroundColor(show ? Color.rgb(0xf4, 0xf7, 0xfc) : Color.TRANSPARENT);
        setClickable(show);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Params are null until this view is added to a parent, as during the constructor.
        if (params != null) {
            params.height = show ? LayoutParams.MATCH_PARENT : dp(2);
            setLayoutParams(params);
        }
    }

    private void syncDots() {
        if (dotsAnimator == null) return;
        // isShown covers this view and its ancestors, and window visibility is checked separately;
        // the isStarted check avoids restarting a running cycle.
        if (connecting && isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE) {
            if (!dotsAnimator.isStarted()) dotsAnimator.start();
        } else dotsAnimator.cancel();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        syncDots();
    }

    @Override
    protected void onDetachedFromWindow() {
        // stopProgress drops any running step, so the bar stays wherever it had reached.
        if (dotsAnimator != null) dotsAnimator.cancel();
        stopProgress();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        syncDots();
        // A cancelled step leaves the bar short of targetProgress; the next progress() call
        // animates from the displayed value.
        if (!isShown()) stopProgress();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        syncDots();
    }

    /**
     * Also the constructor's starting state. It clears any confirmation and update flag and zeroes
     * the progress.
     */
    void loading(boolean openingWorkspace) {
        confirmation = null;
        updating = false;
        connecting = true;
        cover(true);
        title.setText(openingWorkspace ? "正在连接工作台" : "正在连接");
        description.setText("稍等片刻，即将就绪");
        detail.setText("连接完成后将自动进入");
        phase = openingWorkspace ? "正在加载工作台" : "正在加载网页";
        dots.setVisibility(VISIBLE);
        retry.setVisibility(GONE);
        if (errorActions != null) errorActions.setVisibility(GONE);
        resetProgress();
        progress.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
        syncDots();
    }

    void updateAvailable(Runnable update) {
        confirmation = update;
        connecting = false;
        updating = false;
        syncDots();
        // syncDots runs before the cover is shown, with connecting already false, so the dots
        // stop.
        cover(true);
        resetProgress();
        title.setText("正在连接工作台");
        description.setText("发现新版本");
        detail.setText("更新完成后，自动进入工作台");
        // Set after resetProgress, because resetProgress writes the phase and percentage into the
        // hint.
        hint.setText("CalmeRia");
        dots.setVisibility(GONE);
        // INVISIBLE rather than GONE keeps the bar's space at the top.
        progress.setVisibility(INVISIBLE);
        retry.setText("确定");
        retry.setEnabled(true);
        retry.setVisibility(VISIBLE);
        if (errorActions != null) errorActions.setVisibility(GONE);
        setVisibility(VISIBLE);
    }

    /**
     * Clearing updating first makes updating() reset the bar to zero, even if an update was
     * already under way.
     */
    void beginUpdate() {
        updating = false;
        updating("正在清理缓存");
    }

    void updating(String value) {
        confirmation = null;
        // The reset happens only on entering update mode, so later calls that change the phase
        // keep the progress already reached.
        if (!updating) resetProgress();
        updating = true;
        connecting = true;
        cover(true);
        title.setText("正在连接工作台");
        description.setText("有新版本，正在更新");
        detail.setText("完成后自动进入，请稍候");
        phase = value;
        updateHint();
        dots.setVisibility(VISIBLE);
        retry.setVisibility(GONE);
        if (errorActions != null) errorActions.setVisibility(GONE);
        progress.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
        syncDots();
    }

    /**
     * Changes only the hint label and leaves the mode and flags alone.
     */
    void updatePhase(String value) {
        phase = value;
        updateHint();
    }

    /**
     * The page stays visible beneath and only the top bar shows; dots stop because connecting is
     * false.
     */
    void loadingInline() {
        confirmation = null;
        updating = false;
        connecting = false;
        syncDots();
        cover(false);
        if (errorActions != null) errorActions.setVisibility(GONE);
        resetProgress();
        progress.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    void errorActions(Runnable openExternal, Runnable goBack) {
        // Builds the buttons once; later calls are ignored, even with different callbacks.
        if (errorActions != null) return;
        retry.setText("重试");
        errorActions = new LinearLayout(getContext());
        errorActions.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < 2; i++) {
            TextView action = text(i == 0 ? "在浏览器打开" : "返回上一页", 15, 0xff071d49, false);
            action.setFocusable(true);
            action.setBackground(background(0xfff4f7fc, 12, 0));
            Runnable target = i == 0 ? openExternal : goBack;
            action.setOnClickListener(view -> target.run());
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(44));
            params.topMargin = dp(10);
            errorActions.addView(action, params);
        }
        card.addView(errorActions, new LinearLayout.LayoutParams(-1, -2));
        // Kept hidden until error() shows it.
        errorActions.setVisibility(GONE);
    }

    private void stopProgress() {
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
    }

    private void resetProgress() {
        stopProgress();
        targetProgress = 0;
        progress.setProgress(0);
        logo.setRotation(0);
        updateHint();
    }

    private void updateHint() {
        if (hint != null) hint.setText(phase + "  " + progress.getProgress() + "%");
    }

    void progress(int value) {
        // Clamps to 0..100 and never below the current target; e.g. with target 40, a value of 30
        // becomes 40 and returns early, and 150 becomes 100.
        value = Math.max(targetProgress, Math.min(100, Math.max(0, value)));
        if (value == targetProgress) return;
        targetProgress = value;
        stopProgress();
        // When off screen or detached, the bar, logo and hint jump straight to the value without
        // animating.
        if (!isShown() || !isAttachedToWindow()) {
            // 25% turns the logo 90°, and 100% brings it back to 0°.
            progress.setProgress(value);
            // 360deg / 100%
            logo.setRotation(value * 3.6f);
            updateHint();
            return;
        }
        // Starts from the displayed value, which can lag targetProgress after a cancelled step.
        progressAnimator = ValueAnimator.ofInt(progress.getProgress(), value);
        progressAnimator.setDuration(80);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addUpdateListener(animation -> {
            int current = (int) animation.getAnimatedValue();
            progress.setProgress(current);
            logo.setRotation(current * 3.6f);
            updateHint();
        });
        progressAnimator.start();
    }

    /**
     * Returns the target rather than the value currently drawn.
     */
    int progressValue() {
        return targetProgress;
    }

    /**
     * False in inline mode, because cover(false) hides center.
     */
    boolean isCoveringPage() {
        return getVisibility() == VISIBLE && center.getVisibility() == VISIBLE;
    }

    void error(String message) {
        confirmation = null;
        connecting = false;
        syncDots();
        stopProgress();
        cover(true);
        // The title and retry label differ depending on whether errorActions() has installed the
        // extra buttons.
        title.setText(errorActions == null ? "暂时无法连接" : "加载失败");
        description.setText(message);
        detail.setText("检查网络后，再试一次");
        // updating is not cleared here, so the hint still reports an unfinished update until
        // loading or loadingInline resets it.
        hint.setText(updating ? "更新尚未完成" : "CalmeRia");
        dots.setVisibility(GONE);
        progress.setVisibility(GONE);
        retry.setText(errorActions == null ? "重新连接" : "重试");
        retry.setEnabled(true);
        retry.setVisibility(VISIBLE);
        if (errorActions != null) errorActions.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }
}
