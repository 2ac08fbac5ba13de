/*
 * Draws a small oval badge over a target view. The constructor swaps the target for a FrameLayout
 * that holds the target and then this view, so the badge is painted on top; it starts hidden and
 * zero-sized. The size, colour and position setters change the layout params or the shared
 * GradientDrawable directly, so they belong on the main thread. show() and hide() post their
 * visibility change through a main-looper Handler instead, which is why they work from any thread.
 */
package com.obretor.colloa.colloa;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 红点：叠在目标控件（首页按钮的图片）上的小红点，show() 前隐藏。
 * show()/hide() 可在任意线程调用。
 */
public class RedPointView extends TextView {

	private final GradientDrawable dot = new GradientDrawable();
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	public RedPointView(Context context, View target) {
		super(context);
		dot.setShape(GradientDrawable.OVAL);
		setBackground(dot);
		setVisibility(View.GONE);
		// 用FrameLayout替换目标控件，使红点叠在其上
		ViewGroup parent = (ViewGroup) target.getParent();
		// The index is read before the removal so the frame takes the target's exact slot and
		// layout params. The target must already sit in a ViewGroup parent.
		int index = parent.indexOfChild(target);
		FrameLayout frame = new FrameLayout(context);
		parent.removeView(target);
		parent.addView(frame, index, target.getLayoutParams());
		frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Added second, so it draws above the target; ServerTest finds it as child 1 for that
		// reason. Its zero size keeps it unseen until setSizeContent is called.
		frame.addView(this, new FrameLayout.LayoutParams(0, 0));
	}

	/** 红点不显示数字 */
	public void setContent() {
		setText("");
	}

	/** 红点直径（px） */
	public void setSizeContent(int size) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width = size;
		lp.height = size;
		setLayoutParams(lp);
	}

	public void setColorBg(int color) {
		dot.setColor(color);
	}

	/** 红点相对目标左上角的位置（px） */
	public void setPosition(int top, int left) {
		// This cast holds only because the constructor placed this view inside a FrameLayout.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		lp.topMargin = top;
		lp.leftMargin = left;
		setLayoutParams(lp);
	}

	public void show() {
		setVisibilityOnUi(View.VISIBLE);
	}

	public void hide() {
		setVisibilityOnUi(View.GONE);
	}

	private void setVisibilityOnUi(final int visibility) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				setVisibility(visibility);
			}
		});
	}
}
