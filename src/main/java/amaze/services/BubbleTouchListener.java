/*
 * Turns touches on the bubble head into taps, drags and long-press drags. ACTION_DOWN schedules a
 * runnable that, after 400 ms, shows the remove target at the bottom and the switch target at the
 * top. Moves follow the finger; after a long press they pull the head into a target whose zone the
 * finger enters and enlarge that target by half. On release, a drop on a target shuts the service
 * down or opens the full browser, and a short still tap toggles the panel. Any other release
 * clamps y and snaps the head to a side edge.
 */
package amaze.services;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

final class BubbleTouchListener implements View.OnTouchListener {
    long downTime;
    long upTime;
    /**
     * Set by the long-press runnable and cleared on up or cancel; only while it is true are the
     * target zones tested.
     */
    boolean longPressed;
    /**
     * Record whether the latest move ended inside a target, and are read on release to choose
     * shutdown or the full browser.
     */
    boolean dragToClose;
    boolean dragToSwitch;
    /**
     * Target image sizes captured on each ACTION_DOWN, so enlargement by 1.5 can be undone and
     * zones are measured from the unscaled size.
     */
    int savedRemoveWidth;
    int savedRemoveHeight;
    int savedSwitchWidth;
    int savedSwitchHeight;
    Handler handler;
    Runnable longPressRunnable;
    final BubbleService service;

    BubbleTouchListener(BubbleService service) {
        this.service = service;
        downTime = 0;
        upTime = 0;
        longPressed = false;
        dragToClose = false;
        dragToSwitch = false;
        savedRemoveWidth = 0;
        savedRemoveHeight = 0;
        savedSwitchWidth = 0;
        savedSwitchHeight = 0;
        handler = new Handler();
        // Centres both targets horizontally, the remove view just above the bottom less the status
        // bar height, and the switch view at the status bar height. For example, screen width 1080
        // and view width 200 give x = 440.
        longPressRunnable = new Runnable() {
            @Override
            public void run() {
                longPressed = true;
                service.removeView.setVisibility(View.VISIBLE);
                service.switchView.setVisibility(View.VISIBLE);
                WindowManager.LayoutParams removeParams = (WindowManager.LayoutParams) service.removeView.getLayoutParams();
                int removeX = (service.screenSize.x - service.removeView.getWidth()) / 2;
                int removeY = service.screenSize.y - (service.removeView.getHeight() + service.statusBarHeight);
                removeParams.x = removeX;
                removeParams.y = removeY;
                service.windowManager.updateViewLayout(service.removeView, removeParams);
                WindowManager.LayoutParams switchParams = (WindowManager.LayoutParams) service.switchView.getLayoutParams();
                int switchX = (service.screenSize.x - service.switchView.getWidth()) / 2;
                int switchY = service.statusBarHeight;
                switchParams.x = switchX;
                switchParams.y = switchY;
                service.windowManager.updateViewLayout(service.switchView, switchParams);
            }
        };
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.headView.getLayoutParams();
        int eventX = (int) motionEvent.getRawX();
        int eventY = (int) motionEvent.getRawY();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Moving does not cancel this post, so a drag still under way at 400 ms also
                // becomes a long-press drag.
                downTime = System.currentTimeMillis();
                handler.postDelayed(longPressRunnable, 400);

                // Save the remove and switch image sizes before we may scale them.
                savedRemoveWidth = service.removeImage.getLayoutParams().width;
                savedRemoveHeight = service.removeImage.getLayoutParams().height;
                savedSwitchWidth = service.switchImage.getLayoutParams().width;
                savedSwitchHeight = service.switchImage.getLayoutParams().height;

                // Written to the service so ACTION_MOVE and ACTION_UP measure offsets from this
                // point and this head position.
                service.touchDownX = eventX;
                service.touchDownY = eventY;
                service.headStartX = params.x;
                service.headStartY = params.y;
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Both targets are hidden and returned to their saved sizes before the release is
                // acted on, whatever the outcome.
                longPressed = false;

                // Clean up removal area
                service.removeView.setVisibility(View.GONE);
                // Reset the size after scaling
                service.removeImage.getLayoutParams().height = savedRemoveHeight;
                service.removeImage.getLayoutParams().width = savedRemoveWidth;

                // Clean up switch area
                service.switchView.setVisibility(View.GONE);
                service.switchImage.getLayoutParams().height = savedSwitchHeight;
                service.switchImage.getLayoutParams().width = savedSwitchWidth;

                handler.removeCallbacks(longPressRunnable);

                // A gesture the system cancelled is only cleaned up, not acted on.
                if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    dragToClose = false;
                    dragToSwitch = false;
                    return true;
                }

                // A drop on the remove target takes priority over the switch target.
                if (dragToClose) {
                    service.shutdown();
                    dragToClose = false;
                } else if (dragToSwitch) {
                    dragToSwitch = false;
                    service.openFullBrowser();
                } else {
                    // A tap needs under 5 px of travel on both axes and under 200 ms. Travel of 3
                    // px in 150 ms toggles the panel; 3 px in 300 ms falls through to the drop
                    // handling below.
                    int downDiffX = eventX - service.touchDownX;
                    int downDiffY = eventY - service.touchDownY;
                    if (Math.abs(downDiffX) < 5 && Math.abs(downDiffY) < 5) {
                        upTime = System.currentTimeMillis();
                        if (upTime - downTime < 200) {
                            if (service.isBrowserVisible()) {
                                service.collapseBrowser();
                            } else {
                                service.showBrowser();
                            }
                            return true;
                        }
                    }
                    // Clamps y to the screen, keeping room for the status bar. With height 1920,
                    // status bar 72 and bubble 60, the largest y is 1788.
                    int y = service.headStartY + downDiffY;
                    int offset = service.statusBarHeight;
                    if (y < 0) {
                        y = 0;
                    } else if (y + offset + service.bubbleSize > service.screenSize.y) {
                        y = service.screenSize.y - (offset + service.bubbleSize);
                    }
                    params.y = y;
                    service.savedY = y;
                    dragToClose = false;
                    dragToSwitch = false;
                    // The panel is hidden, and the snap side comes from the finger's raw x, not
                    // the head's x.
                    service.browserView.setVisibility(View.GONE);
                    service.snapToEdge(eventX);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Proposed head position: the position at touch-down plus the finger's travel.
                int diffX = eventX - service.touchDownX;
                int diffY = eventY - service.touchDownY;
                int newX = service.headStartX + diffX;
                int newY = service.headStartY + diffY;
                if (longPressed) {
                    service.browserView.setVisibility(View.GONE);
                    
                    // Zones span 1.5 image widths either side of centre. The remove zone starts
                    // 1.5 image heights plus 100 px above the bottom; the switch zone ends 1.5
                    // image heights plus status bar plus 100 px from the top. With width 1080 and
                    // a 100 px image, both run from x = 390 to 690.
                    int removeStartX = service.screenSize.x / 2 - (int)(savedRemoveWidth * 1.5);
                    int removeEndX = service.screenSize.x / 2 + (int)(savedRemoveWidth * 1.5);
                    int removeStartY = service.screenSize.y - (int)(savedRemoveHeight * 1.5) -100;
                    
                    int switchStartX = service.screenSize.x / 2 - (int)(savedSwitchWidth * 1.5);
                    int switchEndX = service.screenSize.x / 2 + (int)(savedSwitchWidth * 1.5);
                    int switchEndY = (int)(savedSwitchHeight * 1.5) + service.statusBarHeight + 100;

                    if (eventX >= removeStartX && eventX <= removeEndX && eventY >= removeStartY) {
                        dragToClose = true;
                        int removeX = (int)((service.screenSize.x - (savedRemoveWidth * 1.5)) / 2);
                        int removeY = (int)((service.screenSize.y - ((savedRemoveHeight * 1.5) + service.statusBarHeight)) -100);

                        // The height check enlarges the target only once per entry. The head is
                        // then pinned to the target's centre, and updateHeadLayout also makes that
                        // spot the parking position.
                        if (service.removeImage.getLayoutParams().height == savedRemoveHeight) {
                            service.removeImage.getLayoutParams().height = (int)(savedRemoveHeight * 1.5);
                            service.removeImage.getLayoutParams().width = (int)(savedRemoveWidth * 1.5);

                            WindowManager.LayoutParams removeParams = (WindowManager.LayoutParams) service.removeView.getLayoutParams();
                            removeParams.x = removeX;
                            removeParams.y = removeY;
                            service.windowManager.updateViewLayout(service.removeView, removeParams);
                        }

                        newX = removeX + Math.abs(service.removeView.getWidth() - service.bubbleSize) / 2;
                        newY = removeY + Math.abs(service.removeView.getHeight() - service.bubbleSize) / 2;
                        params.x = newX;
                        params.y = newY;
                        service.updateHeadLayout(params);
                        return true;
                    } else  if (eventX >= switchStartX && eventX <= switchEndX && eventY <= switchEndY) {
                        dragToSwitch = true;
                        int switchX = (int)((service.screenSize.x - (savedSwitchWidth * 1.5)) / 2);
                        int switchY = service.statusBarHeight;
                        
                        if (service.switchImage.getLayoutParams().height == savedSwitchHeight) {
                            service.switchImage.getLayoutParams().height = (int)(savedSwitchHeight * 1.5);
                            service.switchImage.getLayoutParams().width = (int)(savedSwitchWidth * 1.5);
                            WindowManager.LayoutParams switchParams = (WindowManager.LayoutParams) service.switchView.getLayoutParams();
                            switchParams.x = switchX;
                            switchParams.y = switchY;
                            service.windowManager.updateViewLayout(service.switchView, switchParams);
                        }
                        
                        newX = switchX + Math.abs(service.switchView.getWidth() - service.bubbleSize) / 2;
                        newY = switchY + Math.abs(service.switchView.getHeight() - service.bubbleSize) / 2;
                        params.x = newX;
                        params.y = newY;
                        service.updateHeadLayout(params);
                        return true;
                    } else {
                        // Outside both zones, every move clears both flags and restores and
                        // re-centres both targets. The remove view sits 100 px higher here than
                        // where the long-press runnable first placed it.
                        dragToClose = false;
                        // Reset the remove area in case it was enlarged by 50%
                        service.removeImage.getLayoutParams().height = savedRemoveHeight;
                        service.removeImage.getLayoutParams().width = savedRemoveWidth;
                        WindowManager.LayoutParams removeParams = (WindowManager.LayoutParams) service.removeView.getLayoutParams();
                        int removeX = (service.screenSize.x - service.removeView.getWidth()) / 2;
                        int removeY = service.screenSize.y - (service.removeView.getHeight() + service.statusBarHeight) -100;
                        removeParams.x = removeX;
                        removeParams.y = removeY;
                        service.windowManager.updateViewLayout(service.removeView, removeParams);
                        
                        dragToSwitch = false;
                        // Reset the switch area in case it was enlarged by 50%
                        service.switchImage.getLayoutParams().height = savedSwitchHeight;
                        service.switchImage.getLayoutParams().width = savedSwitchWidth;
                        WindowManager.LayoutParams switchParams = (WindowManager.LayoutParams) service.switchView.getLayoutParams();
                        int switchX = (service.screenSize.x - service.switchView.getWidth()) / 2;
                        int switchY = service.statusBarHeight;
                        switchParams.x = switchX;
                        switchParams.y = switchY;
                        service.windowManager.updateViewLayout(service.switchView, switchParams);
                    }
                }
                // Travel under 10 px from touch-down leaves the head where it is, so small jitter
                // during a tap or long press does not move it.
                if (Math.abs(diffX) < 10 && Math.abs(diffY) < 10) {
                    return true;
                }
                // Otherwise the head follows the finger, and updateHeadLayout records each step as
                // the parking spot.
                service.browserView.setVisibility(View.GONE);
                params.x = newX;
                params.y = newY;
                service.updateHeadLayout(params);
                break;
            default:
                break;
        }
        return true;
    }
}
