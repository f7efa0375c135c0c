/*
 * Computes display-dependent sizes once and keeps them in static fields that the rest of the app
 * reads. setDefaultMetrics converts a fixed set of dip values to pixels straight away. It then
 * measures the platform small, medium and large text appearances by attaching hidden TextViews and
 * reading their sizes in a posted runnable, so TEXT_SIZE_* stay 0 until that runnable has run.
 * getDisplayMetrics separately records screen size, density and orientation. setTextSize applies
 * sizes as raw pixels, which matches the pixel values stored in TEXT_SIZE_*.
 */
package com.solsavo.wsds.statics;

import android.app.Activity;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solsavo.wsds.objects.ApplicationClass;

public class Metrics
{
    /**
     * Pixel text sizes read from TextView.getTextSize; 0 means the measuring runnable in
     * setDefaultMetrics has not run yet.
     */
    public static float TEXT_SIZE_DEFAULT = 0f;
    public static float TEXT_SIZE_SMALL = 0f;
    public static float TEXT_SIZE_MEDIUM = 0f;
    public static float TEXT_SIZE_LARGE = 0f;

    /**
     * Pixel equivalent of the dip value in each name, truncated toward zero, and 0 until
     * setDefaultMetrics runs; with density 1.5, _5DIPS is 7 (7.5 truncated).
     */
    public static int _2DIPS = 0;
    public static int _3DIPS = 0;
    public static int _4DIPS = 0;
    public static int _5DIPS = 0;
    public static int _8DIPS = 0;
    public static int _10DIPS = 0;
    public static int _15DIPS = 0;
    public static int _20DIPS = 0;
    public static int _25DIPS = 0;
    public static int _30DIPS = 0;
    public static int _40DIPS = 0;
    public static int _48DIPS = 0;
    public static int _50DIPS = 0;
    public static int _64DIPS = 0;

    /**
     * Set only by getDisplayMetrics, so they keep these defaults until it is called.
     */
    public static boolean isPortrait = false;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static float screenDensity = 0f;

    public static void setDefaultMetrics(Activity activity)
    {
        try
        {
            // The content view is the parent that receives the temporary measuring views; if it
            // cannot be found or cast, control goes to the catch below.
            final ViewGroup activityRootView = (ViewGroup)activity.getWindow().getDecorView().findViewById(android.R.id.content);

            // These conversions use ApplicationClass.context rather than the activity passed in,
            // so that context must already be set to get real pixel values.
            _2DIPS = ConvertDipToPixels(2);
            _3DIPS = ConvertDipToPixels(3);
            _4DIPS = ConvertDipToPixels(4);
            _5DIPS = ConvertDipToPixels(5);
            _8DIPS = ConvertDipToPixels(8);
            _10DIPS = ConvertDipToPixels(10);
            _15DIPS = ConvertDipToPixels(15);
            _20DIPS = ConvertDipToPixels(20);
            _25DIPS = ConvertDipToPixels(25);
            _30DIPS = ConvertDipToPixels(30);
            _40DIPS = ConvertDipToPixels(40);
            _48DIPS = ConvertDipToPixels(48);
            _50DIPS = ConvertDipToPixels(50);
            _64DIPS = ConvertDipToPixels(64);

            // Invisible sample views are laid out so their text sizes can be measured after layout
            final TextView tvNoSize = new TextView(activity);
            tvNoSize.setText("Ay");
            tvNoSize.setVisibility(View.INVISIBLE);
            // Each sample view is added with a fixed 100-pixel width and wrapping height;
            // INVISIBLE hides it while it still takes part in layout.
            activityRootView.addView(tvNoSize, 100, ViewGroup.LayoutParams.WRAP_CONTENT);

            final TextView tvSmallSize = new TextView(activity);
            tvSmallSize.setText("Ay");
            tvSmallSize.setVisibility(View.INVISIBLE);
            tvSmallSize.setTextAppearance(activity.getWindow().getContext(), android.R.style.TextAppearance_Small);
            activityRootView.addView(tvSmallSize, 100, ViewGroup.LayoutParams.WRAP_CONTENT);

            final TextView tvMediumSize = new TextView(activity);
            tvMediumSize.setText("Ay");
            tvMediumSize.setVisibility(View.INVISIBLE);
            tvMediumSize.setTextAppearance(activity.getWindow().getContext(), android.R.style.TextAppearance_Medium);
            activityRootView.addView(tvMediumSize, 100, ViewGroup.LayoutParams.WRAP_CONTENT);

            final TextView tvLargeSize = new TextView(activity);
            tvLargeSize.setText("Ay");
            tvLargeSize.setVisibility(View.INVISIBLE);
            tvLargeSize.setTextAppearance(activity.getWindow().getContext(), android.R.style.TextAppearance_Large);
            activityRootView.addView(tvLargeSize, 100, ViewGroup.LayoutParams.WRAP_CONTENT);

            // The sizes are read in a posted runnable, which executes only after the current
            // message finishes; the same runnable detaches all four views once their sizes are
            // read.
            activityRootView.post(new Runnable() {
                public void run()
                {
                    TEXT_SIZE_DEFAULT = tvNoSize.getTextSize();
                    TEXT_SIZE_SMALL = tvSmallSize.getTextSize();
                    TEXT_SIZE_MEDIUM = tvMediumSize.getTextSize();
                    TEXT_SIZE_LARGE = tvLargeSize.getTextSize();
                    activityRootView.removeView(tvNoSize);
                    activityRootView.removeView(tvSmallSize);
                    activityRootView.removeView(tvMediumSize);
                    activityRootView.removeView(tvLargeSize);
                    Log.i("Metrics.getDefaultMetrics", "Get default metrics completed");
                }
            });

            Log.i("Metrics.setDefaultMetrics", "Set default metrics completed");
        }
        catch (Exception e)
        {
            // A failure part way, such as a missing content view, is reported and leaves any
            // fields already set before it.
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Converts dip to pixels using the application's display density and truncates the result:
     * with density 2.0, 10 becomes 20; with density 1.5, 3 becomes 4 (4.5 truncated). If both
     * attempts throw, the dip value is returned unchanged, as if density were 1.
     */
    public static int ConvertDipToPixels(int dip)
    {
        try
        {
            return (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                dip,
                                ApplicationClass.context.getResources().getDisplayMetrics()));
        }
        catch (Exception e)
        {
            try
            {
                return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                dip,
                                ApplicationClass.context.getResources().getDisplayMetrics());
            }
            catch (Exception e1)
            {
                return dip;
            }
        }
    }

    /**
     * Measures with the view's own Paint, so the width reflects that view's current text size and
     * typeface; returns 0 if measuring throws.
     */
    public static float getTextWidth(TextView tv, String text)
    {
        float tw = 0f;

        try
        {
            Paint p = tv.getPaint();
            tw = p.measureText(text);
        }
        catch (Exception e)
        {
        }
        return tw;
    }

    /**
     * The size is taken as pixels, so values from TEXT_SIZE_* or getTextSize can be passed back
     * directly without rescaling.
     */
    public static void setTextSize(TextView tv, float textSize)
    {
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Returns {width, height, density} and updates the static screen fields, or returns null if
     * reading the display fails. For a 1080 by 1920 screen at density 3 it returns {1080, 1920, 3}
     * and sets isPortrait true; a square screen counts as not portrait.
     */
    @SuppressWarnings("deprecation")
    public static float[] getDisplayMetrics(Activity activity)
    {
        float[] dims = null;

        try
        {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            screenWidth = outMetrics.widthPixels;
            screenHeight = outMetrics.heightPixels;
            screenDensity = outMetrics.density;
            isPortrait = (screenWidth < screenHeight);
            dims = new float[] {screenWidth, screenHeight, screenDensity};
        }
        catch (Exception e)
        {
        }

        return dims;
    }
}
