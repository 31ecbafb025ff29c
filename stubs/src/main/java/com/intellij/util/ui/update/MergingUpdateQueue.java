// Stands in for the host platform: a queue that merges updates with the same identity and runs them after a delay.
package com.intellij.util.ui.update;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import javax.swing.*;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MergingUpdateQueue implements Disposable {
  public static final JComponent ANY_COMPONENT = new JPanel();

  private final Map<Object, Update> myPending = new LinkedHashMap<>();
  private final ScheduledExecutorService myExecutor;
  private final int myMergingTimeSpan;
  private final boolean myActive;
  private final boolean myExecuteInDispatchThread;

  /**
   * The modality and activation components are ignored, so a queue never waits for a component to
   * be shown; the platform's queue does wait.
   */
  public MergingUpdateQueue(String name, int mergingTimeSpan, boolean isActive, JComponent modalityStateComponent,
                            Disposable parent, JComponent activationComponent, boolean executeInDispatchThread) {
    myMergingTimeSpan = mergingTimeSpan;
    myActive = isActive;
    myExecuteInDispatchThread = executeInDispatchThread;
    myExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
      Thread thread = new Thread(runnable, name);
      thread.setDaemon(true);
      return thread;
    });
    if (parent != null) Disposer.register(parent, this);
  }

  public void queue(Update update) {
    boolean first;
    synchronized (myPending) {
      first = myPending.isEmpty();
      // Merging is by identity alone; the platform also lets a queued update absorb others through
      // its own check.
      myPending.put(update.getIdentity(), update);
    }
    if (first && myActive) myExecutor.schedule(this::flush, myMergingTimeSpan, TimeUnit.MILLISECONDS);
  }

  public void flush() {
    List<Update> updates;
    synchronized (myPending) {
      updates = new ArrayList<>(myPending.values());
      myPending.clear();
    }
    for (Update update : updates) {
      if (myExecuteInDispatchThread && !SwingUtilities.isEventDispatchThread()) {
        try {
          SwingUtilities.invokeAndWait(update);
        }
        catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
      else {
        update.run();
      }
    }
  }

  @Override
  public void dispose() {
    myExecutor.shutdownNow();
  }
}
