/*
 * Shows one RecyclerView row per app, with three parts: its usage time as text, a bar whose width
 * scales with that usage against the largest value in the list, and the app's launcher icon
 * cropped to a circle. The caller passes two parallel string lists, package names and usage
 * values, plus the bar's full pixel width and the largest usage value. The adapter keeps the list
 * references and reads them on each bind. Binding formats and parses the usage string, then sizes
 * the bar, then looks up the package icon and runs it through toCircleBitmap.
 */
package app.dashboard;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vallerio.instant.R;

import app.oem.SleepTracker;

import java.util.List;

public class AppUsageAdapter extends RecyclerView.Adapter<AppUsageAdapter.AppUsageViewHolder> {

    /**
     * Package names and usage strings are read by index at bind time, so changes the caller makes
     * to these list objects show up on the next bind.
     */
    private List<String> packageNames;
    private List<String> usageSeconds;
    /**
     * barMaxWidth is the pixel width given to the largest usage, and maxSeconds is that largest
     * usage, used as the divisor. When maxSeconds is zero or below, no bar width is set and each
     * bar keeps whatever width it already had.
     */
    private int barMaxWidth, maxSeconds;
    private Context context;

    public AppUsageAdapter(Context mContext, List<String> mPackageNames, List<String> mUsageSeconds, int barWidth, int maxSeconds)

    {
        this.context = mContext;
        this.packageNames = mPackageNames;
        this.usageSeconds = mUsageSeconds;
        this.barMaxWidth = barWidth;
        this.maxSeconds = maxSeconds;
    }

    @Override
    public int getItemCount() {
        // Row count follows packageNames; usageSeconds must be at least as long, paired by index.
        return packageNames != null ? packageNames.size() : 0;
    }

    @Override
    public void onBindViewHolder(AppUsageViewHolder appUsageViewHolder, int position) {

        try {
            // The seconds string is formatted for display before any parsing, so the time text is
            // always updated first.
            appUsageViewHolder.timeText.setText(SleepTracker.formatSecondsText(context, usageSeconds.get(position)));
            Typeface custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/Nunito-Regular.ttf");
            appUsageViewHolder.timeText.setTypeface(custom_font);

            // A usage string that is not a whole number throws here. The general catch below then
            // skips the bar and icon, so only the time text is updated for that row.
            int seconds = Integer.parseInt(usageSeconds.get(position));

            if (maxSeconds > 0) {
                // Percent is computed with integer division first, so it truncates to a whole
                // percent. For example, 45 of 120 seconds with a 400 px maximum gives 37, then
                // 0.37 * 400 = 148 px. The busiest app gets the full width.
                int barPixels = (int) (barMaxWidth * ((seconds * 100 / maxSeconds) / (double) 100));
                appUsageViewHolder.graphBar.setWidth(barPixels);
            }

            PackageManager packageManager = context.getPackageManager();

            // Throws NameNotFoundException for a package that is not installed. The first catch
            // logs it and leaves the icon view untouched.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageNames.get(position), 0);

            if (applicationInfo != null) {

                Drawable packageIcon = applicationInfo.loadIcon(packageManager);
                // toCircleBitmap can return null, for an unsupported drawable type or a recycled
                // bitmap, and that null is passed straight to the image view.
                Bitmap src_bmp = toCircleBitmap(packageIcon);

                appUsageViewHolder.imageIcon.setImageBitmap(src_bmp);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Turns an app icon into a bitmap. On API 26 and later, an adaptive icon is flattened, a
     * bitmap icon is cropped to a circle, and any other drawable gives null. Below API 26, the
     * drawable is cast to BitmapDrawable and cropped.
     */
    private Bitmap toCircleBitmap(final Drawable drawable) {
        Bitmap bitmapResult = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (drawable instanceof AdaptiveIconDrawable) {

                AdaptiveIconDrawable drawable1  = (AdaptiveIconDrawable) drawable;


                Drawable[] drarray = new Drawable[2];

                drarray[0] = drawable1.getBackground();
                drarray[1] = drawable1.getForeground();

                // Stacks the background under the foreground, so drawing the LayerDrawable paints
                // both layers in that order. The result is the full square of the layers, not
                // cropped to a circle.
                LayerDrawable layerDrawable = new LayerDrawable(drarray);

                // The bitmap takes the layers' intrinsic size, and setBounds below fits the layers
                // to that canvas so they fill it exactly.
                int w = layerDrawable.getIntrinsicWidth();
                int h = layerDrawable.getIntrinsicHeight();

                Bitmap bitmap1 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

                BitmapShader bitmapShader = new BitmapShader(bitmap1, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Canvas canvas = new Canvas(bitmap1);
                layerDrawable.setBounds(0, 0,  canvas.getWidth(), canvas.getHeight());
                layerDrawable.draw(canvas);
                return  bitmap1;
            }else if(drawable instanceof  BitmapDrawable){
                final BitmapDrawable bitmapDrawable = ((BitmapDrawable)drawable);

                if (bitmapDrawable.getBitmap() != null) {
                    Bitmap bitmap = bitmapDrawable.getBitmap();

                    if(!bitmap.isRecycled()) {



                        int w = bitmap.getWidth();
                        int h = bitmap.getHeight();


                        Bitmap circleBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

                        BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                        Canvas canvas = new Canvas(circleBitmap);
                        // The circle uses the shorter side so it fits a non-square icon. For a 96
                        // by 96 icon, the white disc has radius 48 and the icon circle has radius
                        // 40.8, leaving a white ring about 7 pixels wide.
                        int width = w;
                        if (w > h)
                            width = h;

                        float radius = width / 2.0f;
                        int stroke = 0;

                        Paint dst_paint = new Paint();
                        dst_paint.setShader(null);
                        dst_paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        dst_paint.setColor(Color.WHITE);
                        // The centre coordinates use integer division, so an odd size such as 97
                        // puts the centre at 48 rather than 48.5.
                        canvas.drawCircle(w / 2, h / 2, radius - stroke, dst_paint);
                        dst_paint.setAntiAlias(true);
                        dst_paint.setShader(bitmapShader);
                        // The shader paints the source bitmap at its own pixel positions, clamped
                        // at the edges. Only the part inside this smaller circle shows over the
                        // white disc.
                        canvas.drawCircle(w / 2, h / 2, radius * 0.85f, dst_paint);
                        bitmapResult = circleBitmap;

                    }else{
                       // A recycled bitmap cannot be drawn, so null is returned instead.
                       return  null;
                    }


                }

            }
        } else {
            // Below API 26, the drawable is cast directly to BitmapDrawable and cropped exactly as
            // in the API 26 branch above.
            final BitmapDrawable bitmapDrawable = ((BitmapDrawable)drawable);

            if (bitmapDrawable.getBitmap() != null) {
                Bitmap bitmap = bitmapDrawable.getBitmap();

                if(bitmap!=null && !bitmap.isRecycled()) {


                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();


                    bitmapResult = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

                    BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    Canvas canvas = new Canvas(bitmapResult);
                    int width = w;
                    if (w > h)
                        width = h;

                    float radius = width / 2.0f;
                    int stroke = 0;

                    Paint dst_paint = new Paint();
                    dst_paint.setShader(null);
                    dst_paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    dst_paint.setColor(Color.WHITE);
                    canvas.drawCircle(w / 2, h / 2, radius - stroke, dst_paint);
                    dst_paint.setAntiAlias(true);
                    dst_paint.setShader(bitmapShader);
                    canvas.drawCircle(w / 2, h / 2, radius * 0.85f, dst_paint);

                }


            }


        }


        // Stays null whenever no branch above drew a bitmap, for example for a BitmapDrawable that
        // holds no bitmap or a recycled one below API 26.
        return bitmapResult;
    }

    @Override
    public AppUsageViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {

        // attachToRoot is false because RecyclerView attaches row views itself.
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.dashboard_app_usage_recycler_row, viewGroup, false);
        return new AppUsageViewHolder(itemView);
    }

    public class AppUsageViewHolder extends RecyclerView.ViewHolder {


        ImageView imageIcon;
        TextView timeText, graphBar;

        /**
         * Looks up the three child views once per row view, so later binds reuse them without
         * searching again.
         */
        private AppUsageViewHolder(View itemView) {
            super(itemView);

            imageIcon = (ImageView) itemView.findViewById(R.id.img_icon);
            timeText = (TextView) itemView.findViewById(R.id.txt_app_usage_time);
            graphBar = (TextView) itemView.findViewById(R.id.txt_graph_width);


        }
    }
}
