// Stand-in for the Wear support library's WatchViewStub (android.support.wearable, not served for
// this build): a frame that, once attached to its window, inflates the layout its XML names for
// the screen's shape (attribute roundLayout on a round screen, else rectLayout) and then calls its
// OnLayoutInflatedListener.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private int rectLayout;
    private int roundLayout;
    private boolean inflated;
    private OnLayoutInflatedListener listener;

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("rectLayout".equals(attrs.getAttributeName(i))) {
                rectLayout = attrs.getAttributeResourceValue(i, 0);
            } else if ("roundLayout".equals(attrs.getAttributeName(i))) {
                roundLayout = attrs.getAttributeResourceValue(i, 0);
            }
        }
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (inflated) {
            return;
        }
        inflated = true;
        boolean round = getResources().getConfiguration().isScreenRound();
        LayoutInflater.from(getContext()).inflate(round ? roundLayout : rectLayout, this, true);
        if (listener != null) {
            listener.onLayoutInflated(this);
        }
    }
}
