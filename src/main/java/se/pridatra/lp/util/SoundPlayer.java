/*
 * Plays a sequence of audio clips selected by index bytes. sendBytes stores only the latest
 * request and wakes the background thread started in the constructor. That thread in run discards
 * queued players, creates and prefetches one Player per index through getFilePath, and starts the
 * first one if nothing is playing. After that, playerUpdate advances to the next queued player on
 * each end-of-media event until it reaches a null slot. The object's own monitor guards the
 * pending request, and lock guards queue and current.
 */
package se.pridatra.lp.util;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.gui.MainCanvas;

public class SoundPlayer extends VoicePrompt implements PlayerListener, Runnable {
  private byte[] pendingData;
  private int pendingLength;
  private boolean pendingNew;
  private Player[] queue;
  private Object lock;
  private Player current;
  private int index;

  private boolean stopped;
  private long lastPlayTime;

  protected SoundPlayer() {
    pendingData = null;
    pendingLength = 0;
    // With 25 slots and a null written at queue[cnt], a request can hold at most 24 clips.
    queue = new Player[25];
    lock = new Object();
    current = null;
    // index is -2 when idle, -1 when clips are queued behind one still playing, and otherwise the
    // position of the clip now playing.
    index = -2;
    stopped = false;
    lastPlayTime = 0;
    new Thread(this).start();
  }

  private void prepareNext() throws Exception {
  }

  private void closeCurrent() {
    // current is cleared before closing so other code sees no player; errors from close are
    // ignored.
    Player p = current;
    current = null;
    if (p != null) {
      try {
        p.close();
      } catch (Throwable t) {
      }
    }
  }

  @Override
  protected void sendBytes(byte[] textIndices, int count) {
    long now = System.currentTimeMillis();
    // If playback is still marked busy more than 20 seconds after the previous request, it is
    // treated as stuck. The player is closed and the state set to idle before the new request is
    // stored.
    if (index != -2 && now - lastPlayTime > 20000) {
      Lightpilot.logMessage("Sound reset");
      closeCurrent();
      index = -2;
    }
    lastPlayTime = now;

    // An earlier request not yet picked up by run is overwritten.
    synchronized(this) {
      pendingData = textIndices;
      pendingLength = count;
      pendingNew = true;
      notify();
    }    
  }

  @Override
  public boolean isBusy() {
    return index != -2;
  }

  @Override
  public void reset() {
    // Ends the background loop for good; the playing clip itself is not closed here.
    stopped = true;
    synchronized(this) {
      notify();
    }
  }

  @Override
  public void playerUpdate(Player player, String eventType, Object eventData) {
    if (eventType == "endOfMedia") {
      try {
        synchronized(lock) {
          if (current != null) {
            current.stop();
            current.deallocate();
            current.close();
            current = null;
          }

          // From -1 this moves to slot 0; from n it moves to slot n+1.
          ++index;

          current = queue[index];
          queue[index] = null;
          if (current != null) {
            prepareNext();
            // The condition always holds, so each following clip starts after a 200 ms pause.
            if ("audio/ogg".equals("audio/ogg")) {
              Thread.sleep(200);
            }
            current.start();
            long t = System.currentTimeMillis();
            // If the main canvas has not painted for over 2 seconds, AppUtil.noOpCanvas is called
            // on it.
            if (t - MainCanvas.lastPaintTime > 2000L) AppUtil.noOpCanvas(Lightpilot.getCanvas());
          } else {
            // A null slot ends the sequence and returns to idle.
            index = -2;
            System.gc();
          }
        }
      } catch (Throwable t) {
        Lightpilot.logError("S ERROR 3", t);
        current = null;
        index = -2;
      }
    } else if (eventType == "error") {
      Lightpilot.logMessage("S ERROR");
      closeCurrent();
      index = -2;
    }
  }

  @Override
  public void run() {
    while (!stopped) {
      try {
        byte[] indices;
        int cnt;
        synchronized (this) {
          // Looping guards against spurious wakeups; reset also breaks out through stopped.
          while (!pendingNew && !stopped) {
            wait();
          }
          indices = pendingData;
          cnt = pendingLength;
          pendingNew = false;
        }
        // Lightpilot.settingsLock is held while the players are built, and lock is taken inside
        // it.
        if (!stopped) synchronized(Lightpilot.settingsLock) {
          // populate queue
          synchronized(lock) {
            // Players from a previous request that never played are closed.
            for (int j = 0; j < queue.length; j++) {
              if (queue[j] != null) {
                queue[j].close();
                queue[j] = null;
              }
            }
            // doIntro is always false, so clips fill slots 0 to cnt-1 and getFilePath always
            // receives false.
            boolean doIntro = false;
            int max = cnt - (doIntro ? 1 : 0);
            for (int i = 0; i < max; i++) {
              prepareNext();
              Player p = Manager.createPlayer(getFilePath(indices[i], doIntro));
              p.addPlayerListener(this);
              p.prefetch();
              queue[i + (doIntro ? 1 : 0)] = p;
            }
            queue[cnt + (doIntro ? 1 : 0)] = null;
            // With nothing playing, the first clip starts at once. Otherwise index -1 lets the
            // running clip's end event pick up slot 0.
            if (current == null) {
              current = queue[0];
              queue[0] = null;
              prepareNext();
              current.start();
              index = 0;
            } else {
              index = -1;
            }
          }
        }
      } catch (Throwable t) {
        // Any failure, such as a player that cannot be created, resets to idle while the thread
        // keeps running.
        closeCurrent();
        index = -2;
        Lightpilot.logError("S ERROR 7", t);
      }
    }
  }
}
