/*
 * Keeps one bar object for the whole app. init builds the bar's views inside a full-screen layer
 * that it adds to an activity's content; show fills in the text, icon and button and makes the
 * layer visible. init must run before show, because show uses the views that init creates. A later
 * init moves the bar to another activity by discarding the old layer, and a click on the button
 * hides the layer again.
 */
package net.lordarel.palestra863506.Other;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One bar shared by the whole app, shown at the bottom of the activity it was last bound to: a
 * message and one button. A modal bar lies on a layer that takes the touches behind it.
 */
public class MessageBar {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static MessageBar instance;
    private FrameLayout layer;
    private TextView messageView;
    private Button button;

    public interface OnMessageClickListener {
        void onMessageClick();
    }

    public static MessageBar getInstance(Activity activity) {
        if (instance == null) {
            instance = new MessageBar();
        }
        return instance;
    }

    /**
     * Binds the bar to the activity's content, replacing the layer it had before.
     */
    public void init(Activity activity, boolean modal) {
        // Detaches the previous layer, so an activity that gets init twice holds one bar rather
        // than two stacked ones.
        if (layer != null && layer.getParent() != null) {
            ((ViewGroup) layer.getParent()).removeView(layer);
        }
        layer = new FrameLayout(activity);
        // A clickable full-screen layer takes the touches meant for the page behind it; a
        // non-modal layer is not clickable, so touches pass to the views below.
        layer.setClickable(modal);
        // Hidden until show, so init alone changes nothing on screen.
        layer.setVisibility(View.GONE);

        LinearLayout bar = new LinearLayout(activity);
        bar.setBackgroundColor(Color.parseColor("#323232"));
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(24, 16, 24, 16);
        messageView = new TextView(activity);
        messageView.setTextColor(Color.WHITE);
        messageView.setCompoundDrawablePadding(16);
        // Zero width with weight 1 lets the message take all the width the button leaves.
        bar.addView(messageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        button = new Button(activity);
        bar.addView(button);

        layer.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(layer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the message with one button, and the icon when it is not -1. A click hides the bar,
     * then calls the listener when there is one.
     */
    public void show(String message, String buttonText, int icon, final OnMessageClickListener listener) {
        messageView.setText(message);
        // A resource id of 0 means no drawable, so -1 shows the text without an icon.
        messageView.setCompoundDrawablesWithIntrinsicBounds(icon != -1 ? icon : 0, 0, 0, 0);
        button.setText(buttonText);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bar is hidden before the listener runs, so a listener can call show again
                // and leave the bar visible.
                layer.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onMessageClick();
                }
            }
        });
        layer.setVisibility(View.VISIBLE);
        // Views added to the content after init would otherwise draw over the bar.
        layer.bringToFront();
    }
}
