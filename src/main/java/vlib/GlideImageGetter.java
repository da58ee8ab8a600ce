/*
 * Serves images for Html-rendered text in a TextView. Each image source gets a placeholder
 * drawable at once, and a Glide bitmap load into that same object starts alongside it. When Glide
 * reports a placeholder, an error drawable or the loaded bitmap, the placeholder swaps in that
 * drawable. It then sizes the drawable to fit the view's width and sets the text again, so the
 * TextView lays out the new size.
 */
package vlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

public class GlideImageGetter implements Html.ImageGetter {
    private Context context;
    private TextView textView;

    public GlideImageGetter(Context context, TextView textView) {
        this.context = context;
        this.textView = textView;
    }

    @Override
    public Drawable getDrawable(String url) {
        // The returned object is both the drawable that Html places in the text and the Glide
        // target that is filled in later.
        BitmapDrawablePlaceholder bitmapDrawablePlaceholder = new BitmapDrawablePlaceholder();
        Glide.with(context.getApplicationContext())
                .asBitmap()
                .load(url)
                .fitCenter()
                .into(bitmapDrawablePlaceholder);

        return bitmapDrawablePlaceholder;
    }

    public class BitmapDrawablePlaceholder extends BitmapDrawable implements Target<Bitmap> {
        protected Drawable drawable;

        BitmapDrawablePlaceholder() {
            // Starts from a blank 10x10 bitmap. draw paints only the inner drawable, so nothing
            // shows until setDrawable has run.
            super(context.getResources(), Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void draw(final Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }

        /**
         * Scales down only images wider than the view, keeping their aspect ratio. For an 800x600
         * image in a 400-pixel-wide view: nh = 600*400/800 = 300, so the bounds become 400x300. A
         * narrower image keeps its intrinsic size. The outer bounds are copied so the span
         * reserves the same area.
         */
        private void setDrawable(Drawable drawable) {
            this.drawable = drawable;
            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();
            int tw = textView.getMeasuredWidth();
            if(w>tw) {
                int nh = h*tw/w;
                drawable.setBounds(0, 0, tw, nh);
                setBounds(0, 0, tw, nh);
            }
            else {
                drawable.setBounds(0, 0, w, h);
                setBounds(0, 0, w, h);
            }
            // Setting the same text again makes the TextView measure its spans anew and pick up
            // the changed bounds.
            textView.setText(textView.getText());
        }

        @Override
        public void onLoadStarted(Drawable placeholderDrawable) {
            if (placeholderDrawable != null) {
                setDrawable(placeholderDrawable);
            }
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            if (errorDrawable != null) {
                setDrawable(errorDrawable);
            }
        }

        @Override
        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
            setDrawable(new BitmapDrawable(context.getResources(), resource));
        }

        @Override
        public void onLoadCleared(Drawable placeholderDrawable) {
            if (placeholderDrawable != null) {
                setDrawable(placeholderDrawable);
            }
        }

        @Override
        public void getSize(SizeReadyCallback cb) {
            // Posting defers the size read until the view's queued work, such as layout, has run.
            // Glide is then given the view's width and the original height.
            textView.post(new Runnable() {
                @Override
                public void run() {
                    cb.onSizeReady(textView.getWidth(), Target.SIZE_ORIGINAL);
                }
            });
        }

        @Override
        public void removeCallback(SizeReadyCallback cb) {

        }

        /**
         * The request is not kept: setRequest drops it and getRequest always returns null.
         */
        @Override
        public Request getRequest() {
            return null;
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onDestroy() {

        }

        @Override
        public void setRequest(Request request) {

        }
    }
}
