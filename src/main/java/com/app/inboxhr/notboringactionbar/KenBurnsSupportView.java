/*
 * Header view that inflates a layout into itself and sets drawables on its first child through
 * setResourceIds. A Handler loop starts when the view is attached to a window and is removed when
 * it is detached.
 */
package com.app.inboxhr.notboringactionbar;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.app.inboxhr.R;

import java.util.Random;

public class KenBurnsSupportView extends FrameLayout {

  private final Random random = new Random();
  private final Handler handler = new Handler();
  private ImageView[] imageViews;
  private int[] resourceIds;
  private int currentIndex = -1;
  private int cycleDuration = 10000;
  private int transitionDuration = 400;
  private float maxZoom = 1.5f;
  private float minZoom = 1.2f;
  /**
   * Each run only reposts itself. With the defaults the delay is 10000 - 400 * 2 = 9200 ms.
   */
  private Runnable panRunnable = new Runnable() {
    @Override
    public void run() {
      handler.postDelayed(panRunnable, cycleDuration - transitionDuration * 2);
    }
  };

  public KenBurnsSupportView(Context context) {
    this(context, null);
  }

  public KenBurnsSupportView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public KenBurnsSupportView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  private void startPanning() {
    // Posts without delay, so the first run happens on the next pass of the looper the Handler was
    // created on.
    handler.post(panRunnable);
  }

  private void showImages() {
    // Requires resourceIds to hold at least as many ids as imageViews has entries (one here); only
    // the first id is used.
    for (int i = 0; i < imageViews.length; i++) {
      imageViews[i].setImageResource(resourceIds[i]);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    startPanning();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Without this the self-reposting runnable would keep being scheduled after the view leaves
    // the window.
    handler.removeCallbacks(panRunnable);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // Adds the header layout as children of this view after its own XML is inflated; its
    // picture is the one image view that setResourceIds fills.
    inflate(getContext(),R.layout.member_profile_list_header_1,this);
    imageViews = new ImageView[] {(ImageView) getChildAt(0)};
  }

  /**
   * Must be called after inflation finishes, because showImages reads imageViews, which is null
   * before onFinishInflate runs.
   */
  public void setResourceIds(int... theResourceIds) {
    resourceIds = theResourceIds;
    showImages();
  }
}
