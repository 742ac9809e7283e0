/*
 * Shows a full-screen splash image loaded from an asset and places a loading circle over it. After
 * a random delay it opens another activity and finishes itself. onCreate posts launchRunnable on
 * the activity's handler once. scheduleSplash can replace that pending launch from outside through
 * the static instance, subtracting the time already shown. The circle's position and size come
 * from computeImageBounds, read after layout and passed through clampToRange.
 */
package com.daltavik.sholawatnabifulloffline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.Random;

public class SplashScreenActivity extends Activity {
    /**
     * Set in onCreate and cleared in onStop and onDestroy. scheduleSplash does nothing while it is
     * null.
     */
    private static SplashScreenActivity instance;
    private final String tag = SplashScreenActivity.class.getSimpleName();
    private Handler handler;
    /**
     * Stops onCreate from scheduling a second launch. scheduleSplash sets it too.
     */
    private boolean scheduled = false;

    private long startTime;

    final String assetName = "splash.png";

    final int offsetX = 0;
    final int offsetY = 0;
    final int sizeA = 0;
    final int sizeB = 0;
    final int flags = 0;
    final int padding = 0;

    final String url = "";
    final long startMillis = 0L;
    final long endMillis = 0L;
    final String label = "";

    public static int clampToRange(float scale, int offset, int max)
    {
        // Turns a scale into an offset past the image edge, then clamps it to 0..max. For example,
        // scale 0.5, offset 100 and max 1080 give 100 + 64 = 164. Scale 2.0 with offset 1000 gives
        // 1256, which is clamped to 1080.
        int value = offset + Math.round(scale * 128.0F);

        if (value < 0)
            return 0;

        if (value > max)
            return max;

        return value;
    }

    public static void scheduleSplash(long minDelay, long maxDelay)
    {
        if (instance != null)
        {
            SplashScreenActivity activity = instance;
            // Counts the time the splash has already been shown toward the new delay. A 3000 ms
            // pick after 1200 ms waits 1800 ms, and a pick that has already passed waits 0.
            long delay = Math.max(0L, randomDelay(minDelay, maxDelay) - (System.currentTimeMillis() - activity.startTime));
            // Removing the pending run first keeps only one launch queued.
            activity.handler.removeCallbacks(activity.launchRunnable);
            activity.handler.postDelayed(activity.launchRunnable, delay);
            activity.scheduled = true;
        }
    }

    // Returns [left, top, scaledWidth, scaledHeight, intrinsicWidth, intrinsicHeight, scaleX, scaleY, viewWidth, viewHeight]
    public static Object[] computeImageBounds(ImageView imageView) {
        Object[] bounds = new Object[10];
        if ((imageView != null) && (imageView.getDrawable() != null)) {
            float[] matrixValues = new float[9];
            // Entries 0 and 4 of the image matrix are its x and y scale. The translation entries
            // are not read.
            imageView.getImageMatrix().getValues(matrixValues);
            float scaleX = matrixValues[0];
            float scaleY = matrixValues[4];
            bounds[6] = Float.valueOf(scaleX);
            bounds[7] = Float.valueOf(scaleY);
            Drawable drawable = imageView.getDrawable();
            int intrinsicWidth = drawable.getIntrinsicWidth();
            int intrinsicHeight = drawable.getIntrinsicHeight();
            bounds[4] = Integer.valueOf(intrinsicWidth);
            bounds[5] = Integer.valueOf(intrinsicHeight);
            int scaledWidth = Math.round(intrinsicWidth * scaleX);
            int scaledHeight = Math.round(intrinsicHeight * scaleY);
            bounds[2] = Integer.valueOf(scaledWidth);
            bounds[3] = Integer.valueOf(scaledHeight);
            int viewWidth = imageView.getWidth();
            int viewHeight = imageView.getHeight();
            // Left and top assume the scaled image is centered in the view. For example, 400x800
            // at scale 1.5 becomes 600x1200, and in a 1080x1920 view that gives left 240 and top
            // 360. An image larger than the view gives negative values.
            int top = (viewHeight - scaledHeight) / 2;
            int left = (viewWidth - scaledWidth) / 2;
            bounds[0] = Integer.valueOf(left);
            bounds[1] = Integer.valueOf(top);
            bounds[8] = Integer.valueOf(viewWidth);
            bounds[9] = Integer.valueOf(viewHeight);
            return bounds;
        }
        return null;
    }

    private static long randomDelay(long minDelay, long maxDelay) {
        Random random = new Random();
        // nextInt excludes its bound, so the +1 makes maxDelay reachable: 1000 and 2000 give
        // values from 1000 to 2000. If maxDelay is below minDelay the range is not positive, and
        // nextInt throws.
        int range = (int)(maxDelay - minDelay) + 1;
        return random.nextInt(range) + (int)minDelay;
    }

    private Runnable launchRunnable = new Runnable() {
        public final void run() {
            LifecycleHelper.runWhenReady(SplashScreenActivity.this, new Runnable() {
                public final void run() {
                    try {
                        // The target class is looked up by name at run time. Any failure to find
                        // or start it is swallowed.
                        SplashScreenActivity.this.startActivity(new Intent( SplashScreenActivity.this, Class.forName( SplashScreenActivity.this.getPackageName() + ".Audio547281" )));
                    }
                    catch (Exception ignored) {
                    }
                    // finish is posted outside the try, so the splash closes after this runs even
                    // if the launch failed.
                    SplashScreenActivity.this.handler.post(new Runnable() {
                        public final void run() {
                            SplashScreenActivity.this.finish();
                        }
                    });
                }
            });
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before any scheduling, so scheduleSplash can reach this activity's handler and
        // startTime.
        instance = this;
        this.handler = new Handler();
        LifecycleHelper.onActivityCreate(this);
        getWindow().getDecorView().setSystemUiVisibility(3846);
        setContentView(R.layout.splash);
        final ImageView splashView = findViewById(R.id.splash_view);
        ImageView iconHolder = findViewById(R.id.splash_icon_holder);

        try {
            // When this succeeds, the fallback icon holder is hidden. If opening or setting the
            // image throws, the holder stays visible.
            splashView.setImageBitmap(BitmapFactory.decodeStream(getAssets().open(this.assetName)));
            iconHolder.setVisibility( View.GONE );
        }
        catch (Exception ignored) {}

        final ProgressBar loadingCircle = findViewById(R.id.splash_loading_circle);

        // Posted so it runs after layout, when view sizes and the image matrix are set. Before
        // layout, getWidth and getHeight return 0.
        loadingCircle.post(new Runnable() {
            public final void run() {
                loadingCircle.getIndeterminateDrawable().setColorFilter(Color.parseColor( "#FFC107" ), PorterDuff.Mode.MULTIPLY);
                Object[] bounds = SplashScreenActivity.computeImageBounds(splashView);

                int offsetX = SplashScreenActivity.clampToRange(((Float)bounds[6]).floatValue(), ((Integer)bounds[0]).intValue(), ((Integer)bounds[8]).intValue());
                int offsetY = SplashScreenActivity.clampToRange(((Float)bounds[7]).floatValue(), ((Integer)bounds[1]).intValue(), ((Integer)bounds[9]).intValue());
                // The circle scales with the image: an x scale of 1.5 gives a 96-pixel square.
                int circleSize = Math.round(((Float)bounds[6]).floatValue() * 64.0F);
                loadingCircle.setX(offsetX);
                loadingCircle.setY(offsetY);

                ViewGroup.LayoutParams layout = loadingCircle.getLayoutParams();
                layout.height = circleSize;
                layout.width = circleSize;
                loadingCircle.setLayoutParams(layout);
            }
        });

        this.startTime = System.currentTimeMillis();
        // The default launch waits a random 1 to 2 seconds.
        if (!this.scheduled) {
            this.scheduled = true;
            this.handler.postDelayed(this.launchRunnable, randomDelay(1000, 2000));
        }
    }

    protected void onDestroy()
    {
        super.onDestroy();
        instance = null;
        LifecycleHelper.onActivityDestroy(this);
    }

    protected void onStart()
    {
        super.onStart();
        LifecycleHelper.onActivityStart(this);
    }

    protected void onStop() {
        super.onStop();
        // Clearing instance stops scheduleSplash from rescheduling once the activity is hidden. A
        // launch that is already posted still runs.
        instance = null;
        getWindow().getDecorView().setSystemUiVisibility(1792);
    }
}
