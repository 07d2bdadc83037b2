/*
 * Shows a small slider dialog over the map that changes the map scale in powers of two through
 * keys, taps on the map's zoom buttons or dragging along the track. Each change writes the map
 * screen's scale, level (its mapView field) and flagged state directly. Command 21 is a timer the
 * constructor starts at 4000 ms, and each action restarts it at refreshDelay. When it fires, or a
 * drag ends, the dialog closes and the map is recentred at the new scale. zoomIndexFor maps a
 * scale to a track position, and handlePointer inverts that mapping while dragging.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.util.AppUtil;

public class MapZoomScreen extends BaseScreen
{
    private MapScreen mapView = null;
    /**
     * When true, keys 1, 2, 5 and 6 fall through to the zoom switch in processKey instead of going
     * to the map screen.
     */
    public boolean keysLocked = false;
    /**
     * Set by a press inside the dialog and cleared on release. While set, pointer moves change the
     * scale and the auto-close timer stays cancelled.
     */
    private boolean dragging = false;
    private static int defaultZoom = -1;
    private Image zoomIcon = null;
    /**
     * Horizontal gap from each dialog edge to the ends of the marker track. The drawing code and
     * the drag arithmetic must use the same value.
     */
    private int sliderInset = 0;
    /**
     * Idle time in milliseconds after the last zoom or pan before command 21 fires and applies the
     * scale.
     */
    private int refreshDelay = 1000;

    /**
     * Sizes the dialog 20 px narrower than the screen and 13 px tall, sitting 10 px above the
     * bottom less the top inset. The 4000 ms timer closes it if it is never used.
     */
    public MapZoomScreen(MapScreen mapScreen, boolean keyLock)
    {
        super(1, StringTable.strings[32]);
        mapView = mapScreen;
        keysLocked = keyLock;
        layoutType = 2;

        // automatically remove slider dialog
        Lightpilot.uiHelper.schedule(4000L, (short) 21, this);

        // create our own dialog style
        width = Lightpilot.activeScreen.getWidth() - 10 * 2;
        height = 13;
        originX = 10;
        originY = Lightpilot.activeScreen.height - Lightpilot.activeScreen.topInset - height - 10;

        sliderInset = 20;

        setMessage(StringTable.strings[158], (short) 0, null, (short) -1);
    }

    /**
     * Lazily sets the shared static to 16 on first call and returns that value on every later
     * call.
     */
    public static int getBarHeight()
    {
        if (defaultZoom == -1)
        {
            defaultZoom = 16;
        }

        return defaultZoom;
    }

    /**
     * Places a scale on the track in proportion to how many halvings lie below it (down to
     * speedFactor) and how many doublings lie above it (up to maxDistance). Example: 3 halvings
     * and 5 doublings, with min 20 and max 220, give 3 * 1000 / 8 = 375, then 200 * 375 / 1000 =
     * 75, so the result is 95. The values are scaled by 1000 so that integer division keeps three
     * digits.
     */
    private int zoomIndexFor(float value, int min, int max)
    {
        float s;
        int iStart = 0, count = 0;

        // steps the scale can still be halved
        for (s = value; s / 2 >= MapScreen.speedFactor; s /= 2)
            ++count;

        iStart = count;
        count = 0;

        // steps the scale can still be doubled
        for (s = value; s * 2 <= MapScreen.maxDistance; s *= 2)
            ++count;

        int spread = (max - min);
        int ivalue = iStart * 1000 / (iStart + count);
        iStart = spread * ivalue / 1000;
        return min + iStart;
    }

    private void drawMarkerAt(Graphics gc, int orgX, int width, int y, float scale, boolean isShadow)
    {
        int cx = zoomIndexFor(scale, orgX, orgX + width);
        drawZoomButton(gc, cx, y, isShadow);
    }

    /**
     * Draws a 20 by 12 pixel knob around (cx, cy). The shadow variant is inset 2 px horizontally
     * and 1 px vertically. The solid variant is a two-tone fill with four grip lines at cx ± 2 and
     * cx ± 6.
     */
    private void drawZoomButton(Graphics gc, int cx, int cy, boolean isShadow)
    {
        int x = cx - 9, y = cy - 5, w = 19, h = 11;

        if (isShadow)
        {
            x += 2;
            y += 1;
            w -= 4;
            h -= 2;
            gc.setColor(Theme.activePalette[212]);
            gc.drawRect(x, y, w, h);
            gc.setColor(Theme.activePalette[211]);
            gc.fillRect(x + 1, y + 1, w - 1, h - 1);
        }
        else
        {
            gc.setColor(Theme.activePalette[210]);
            gc.drawRect(x, y, w, h);
            // The outline already covers one pixel on each edge, so the fills use one pixel less.
            w -= 1;
            h -= 1;
            int half = h / 2;

            // upper part
            gc.setColor(Theme.activePalette[207]);
            gc.fillRect(x + 1, y + 1, w, half);

            // lower part
            gc.setColor(Theme.activePalette[208]);
            gc.fillRect(x + 1, y + 1 + half, w, h - half);
            gc.setColor(Theme.activePalette[209]);
            gc.drawLine(cx - 6, cy - 2, cx - 6, cy + 2 + 1);
            gc.drawLine(cx - 2, cy - 2, cx - 2, cy + 2 + 1);
            gc.drawLine(cx + 2, cy - 2, cx + 2, cy + 2 + 1);
            gc.drawLine(cx + 6, cy - 2, cx + 6, cy + 2 + 1);
        }
    }

    private void drawSlider(Graphics gc)
    {
        // The dialog is recentred horizontally on every paint, so a change in screen width is
        // picked up without rebuilding it.
        originX = (Lightpilot.activeScreen.getWidth() - width) / 2;

        AppUtil.drawBevelBox(gc, originX - 4, originY - 4, width + 8 - 1, height + 8, 206, 205, -1);
        // With height 13 the track lies 6 px below originY. The end caps are drawn at fixed
        // offsets from the dialog edges.
        int sy = originY + height - 7;
        int sx = originX + sliderInset;
        int range = width - 2 * sliderInset;
        gc.setColor(Theme.activePalette[215]);
        gc.fillRect(originX, sy, 8, 2);
        gc.fillRect(originX + width - 8, sy, 8, 2);
        gc.fillRect(originX + width - 5, sy - 3, 2, 8);
        gc.setColor(Theme.activePalette[214]);
        gc.drawLine(originX + 13, sy, originX + width - 13, sy);
        gc.setColor(Theme.activePalette[213]);
        gc.drawLine(originX + 13, sy + 1, originX + width - 13, sy + 1);

        // draw current marker
        drawMarkerAt(gc, sx, range, sy, mapView.getScale(), true);

        // draw current zoomed at marker
        drawMarkerAt(gc, sx, range, sy, mapView.scale, false);
    }

    /**
     * Restarts the idle timer even when the limit is reached. Halves the scale only if the result
     * stays at or above speedFactor. Returns false at that limit, and processKey then skips the
     * repaint.
     */
    public boolean zoomIn()
    {
        Lightpilot.uiHelper.cancel(this, (short) 21);
        Lightpilot.uiHelper.schedule(refreshDelay, (short) 21, this);

        if (mapView.scale / 2 >= MapScreen.speedFactor)
        {
            mapView.scale /= 2;
            mapView.mapView = mapView.levelFor(mapView.scale);
            mapView.flagged = true;

            return true;
        }
        else
            return false;
    }

    /**
     * Mirror of zoomIn. Doubles the scale only while it stays within the map's getMaxDistance.
     */
    public boolean zoomOut()
    {
        Lightpilot.uiHelper.cancel(this, (short) 21);
        Lightpilot.uiHelper.schedule(refreshDelay, (short) 21, this);

        if (mapView.scale * 2 <= mapView.getMaxDistance())
        {
            mapView.scale *= 2;
            mapView.mapView = mapView.levelFor(mapView.scale);
            mapView.flagged = true;

            return true;
        }
        else
            return false;
    }

    @Override
    public void handlePointer(int x, int y, int type)
    {
        // Types 0 and 3 both count as a press. Type 2 is treated as the release that ends a drag.
        boolean down = (type == 3 || type == 0);
        boolean hit = contains(x, y);

        // Outside the dialog, a press on either map zoom button is turned into a key code for
        // processKey. Any other press of type 3 applies the scale and closes the dialog. All other
        // events go to the map, and the timer is restarted.
        if (!hit)
        {
            if (down)
            {
                TiledMapFrame mv = (TiledMapFrame)mapView;

                if (mv.zoomInButton.contains(x, y))
                {
                    AppUtil.noOp();
                    processKey(51, false);
                    return;
                }

                if (mv.zoomOutButton.contains(x, y))
                {
                    AppUtil.noOp();
                    processKey(49, false);
                    return;
                }

                if (type == 3)
                {
                    processKey(8, false);
                    return;
                }
            }

            TiledMapFrame tmf = (TiledMapFrame)mapView;
            tmf.handlePointer(x, y, type);
            Lightpilot.uiHelper.cancel(this, (short) 21);
            Lightpilot.uiHelper.schedule(refreshDelay, (short) 21, this);

            return;
        }

        // From here on, coordinates are relative to the dialog origin, matching the offsets used
        // by drawSlider.
        x -= originX;
        y -= originY;

        if (type == 0)
        {
            AppUtil.noOp();
            dragging = true;
            // The timer stays cancelled for the whole drag, so the dialog cannot close under the
            // finger.
            Lightpilot.uiHelper.cancel(this, (short) 21);
        }

        if (dragging)
        {
            // Steps are counted from the applied scale (getScale), not the pending one. iStart is
            // therefore the track index of the applied scale, and the chosen index is reached by
            // doubling or halving from it.
            float scale = mapView.getScale();
            int iStart = 0, count = 0;
            float s;

            for (s = scale; s / 2 >= MapScreen.speedFactor; s /= 2)
                ++count;

            iStart = count;
            count = 0;

            for (s = scale; s * 2 <= MapScreen.maxDistance; s *= 2)
                ++count;

            // Splits the track into iEnd steps, as zoomIndexFor places the markers, and rounds to
            // the nearest one, e.g. range 200, iEnd 8, offset 130 gives (2080 + 200) / 400 = 5.
            int iEnd = iStart + count;
            int totalSteps = iEnd * 2;
            int val = (x - sliderInset) * totalSteps;
            val += width - 2 * sliderInset;
            val /= (2 * width - 4 * sliderInset);

            // Offsets that round outside 0 to iEnd are ignored, so the scale stays unchanged when
            // the pointer is past the ends.
            if (val >= 0 && val <= iEnd)
            {
                float newScale = mapView.getScale();

                if (val > iStart)
                    for (int i = 0; i < val - iStart; ++i)
                        newScale *= 2;

                if (val < iStart)
                    for (int i = 0; i < iStart - val; ++i)
                        newScale /= 2;

                if (mapView.scale != newScale)
                {
                    mapView.flagged = true;
                    // The result is clamped to getMaxDistance, because the step count above is
                    // based on MapScreen.maxDistance.
                    mapView.scale = Math.min(newScale, mapView.getMaxDistance());
                    mapView.mapView = mapView.levelFor(mapView.scale);
                    requestRepaint(false);
                }
            }
        }

        if (type == 2 && dragging)
        {
            dragging = false;
            onCommand((short) 21, null);
        }
    }

    @Override
    public void onCommand(short cmd, Object param)
    {
        if (cmd == 21)
        {
            // Acts only while this dialog is the current screen. A late timer event after the
            // dialog has gone does nothing.
            if (Lightpilot.currentScreen == this)
            {
                Lightpilot.closeCurrentDialog();
                mapView.setScaleAndCenter(mapView.scale);
            }
        }
        else if (cmd == 0 || cmd == 189)
        {
            Lightpilot.uiHelper.cancel(this, (short) 21);
            mapView.flagged = false;
            Lightpilot.closeCurrentDialog();
        }
        else
        {
            Lightpilot.closeCurrentDialog();
            Lightpilot.uiHelper.cancel(this, (short) 21);
            mapView.flagged = false;
            mapView.onCommand(cmd, null);
        }
    }

    @Override
    public boolean processKey(int keyCode, boolean iterate)
    {
        // While keys are unlocked these four keys go to the map screen, and the timer restarts so
        // the dialog stays open after each press.
        if (!keysLocked && (keyCode == 1 || keyCode == 6 || keyCode == 2 || keyCode == 5))
        {
            Lightpilot.uiHelper.cancel(this, (short) 21);
            Lightpilot.uiHelper.schedule(refreshDelay, (short) 21, this);

            return mapView.processKey(keyCode, iterate);
        }

        boolean forward;

        switch (AppUtil.identity(keyCode))
        {
        case 1:
        case 5:
        case 51:
            forward = zoomOut();
            break;

        case 2:
        case 6:
        case 49:
            forward = zoomIn();
            break;

        case 8:
        case 268435203:
            onCommand((short) 21, null);
            return true;

        case 50:
            onCommand((short) 21, null);
            return true;

        case 268435204:
        case 268435205:
            onCommand((short) 0, null);
            return true;

        default:
            // Unhandled keys return false so the caller can process them.
            return false;
        }

        if (forward)
            requestRepaint(false);

        return true;
    }

    @Override
    public void paint(Graphics gc)
    {
        // Recomputed on every paint so the dialog follows changes in screen height or top inset.
        originY = Lightpilot.activeScreen.height - Lightpilot.activeScreen.topInset - height - 10;
        drawSlider(gc);
    }
}
