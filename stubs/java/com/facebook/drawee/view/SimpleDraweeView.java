// Stand-in for the image library's image view, which no registry serves under this shrunk name.
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.drawee.a.a.c_2;

import java.io.InputStream;
import java.net.URL;

/**
 * An image view that shows its controller's request: a drawable resource at once, an image at a
 * URI once it is downloaded off the main thread.
 */
public class SimpleDraweeView extends ImageView {
    private c_2 controller;

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public c_2 getController() {
        return this.controller;
    }

    public void setController(final c_2 controller) {
        this.controller = controller;
        if (controller.request.uri == null) {
            setImageResource(controller.request.resId);
            return;
        }
        setImageDrawable(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try (InputStream in = new URL(controller.request.uri.toString()).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Log.w("SimpleDraweeView", "image not loaded: " + controller.request.uri, e);
                }
                final Bitmap image = bitmap;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A later controller wins over this one's late image.
                        if (SimpleDraweeView.this.controller == controller && image != null) {
                            setImageBitmap(image);
                        }
                    }
                });
            }
        }).start();
    }
}
