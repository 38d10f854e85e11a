// Stand-in for android.support.wearable.view.WatchViewStub (Wearable Support Library, not served).
// The layout's children are given inline; once the stub is attached to its window it reports them
// as inflated to the listener, as the library's stub does after inflating its round/rect layout.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private OnLayoutInflatedListener listener;
    private boolean inflated;

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.listener = listener;
        if (isAttachedToWindow()) {
            deliver();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        deliver();
    }

    private void deliver() {
        if (!inflated && listener != null) {
            inflated = true;
            listener.onLayoutInflated(this);
        }
    }
}
