package com.garmedor.vfs.internal.ui.dialogs;

import com.garmedor.ui.UiUtil;
import com.garmedor.vfs.provider.sftp.hostkey.HostKeyPrompter;
import com.garmedor.vfs.provider.sftp.hostkey.PresentedHostKey;
import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Opens the trust dialog in the UI, whichever thread the connection asks from: directly on the UI
 * thread, or by handing a single dialog to the UI thread and waiting for the answer.
 *
 */
public final class SwtHostKeyPrompter implements HostKeyPrompter {
  /**
   * How long the request may wait to reach the UI thread before it is refused.
   */
  static final long OPEN_TIMEOUT_MS = 30_000L;

  /**
   * PENDING moves to SHOWING (UI thread) or WITHDRAWN (caller), never both, because each side
   * changes it only by compareAndSet from PENDING.
   */
  private static final int PENDING = 0;
  private static final int SHOWING = 1;
  private static final int WITHDRAWN = 2;

  private static final Logger LOG = LoggerFactory.getLogger(SwtHostKeyPrompter.class);

  @Override
  public boolean confirm(PresentedHostKey key) {
    if (!PlatformUI.isWorkbenchRunning()) {
      // Refusing beats trusting what nobody can see.
      LOG.warn("[sftp] no UI to ask about host key, refused: " + key);
      return false;
    }
    Display display = PlatformUI.getWorkbench().getDisplay();
    if (display == null || display.isDisposed()) {
      return false;
    }
    // On the UI thread a blocking wait would deadlock, since the queued runnable could never run;
    // ask directly instead.
    if (display.getThread() == Thread.currentThread()) {
      return ask(display, key);
    }
    // PENDING until the UI thread picks the question up, WITHDRAWN once the caller stopped waiting.
    AtomicInteger state = new AtomicInteger(PENDING);
    CompletableFuture<Boolean> answer = new CompletableFuture<>();
    display.asyncExec(
        () -> {
          // Withdrawn by the caller? Then nobody is waiting anymore.
          if (!state.compareAndSet(PENDING, SHOWING)) {
            return;
          }
          try {
            // A failing dialog completes the future exceptionally, so the caller is not left
            // waiting.
            answer.complete(ask(display, key));
          } catch (RuntimeException e) {
            answer.completeExceptionally(e);
          }
        });
    // The deadline only limits how long the question may wait to reach the UI thread. Once
    // SHOWING, the compareAndSet below fails and the loop waits for the operator.
    long openDeadline = System.currentTimeMillis() + OPEN_TIMEOUT_MS;
    // Polling instead of one long wait, so a UI that is shutting down cannot pin the caller.
    while (true) {
      try {
        return answer.get(250, TimeUnit.MILLISECONDS);
      } catch (TimeoutException e) {
        // Once the dialog is open, the operator decides, and this must not decay into a refusal.
        if (display.isDisposed()) {
          return false;
        }
        if (System.currentTimeMillis() > openDeadline && state.compareAndSet(PENDING, WITHDRAWN)) {
          // The UI never opened the question. A queued question must not open, or be answered, on
          // its own behalf after the caller gave up on it.
          LOG.warn("[sftp] the UI did not open the host key question in time, refused: " + key);
          return false;
        }
      } catch (InterruptedException e) {
        // If the dialog is already showing it stays open, but its answer is discarded. The
        // interrupt flag is restored for the caller.
        state.compareAndSet(PENDING, WITHDRAWN);
        Thread.currentThread().interrupt();
        return false;
      } catch (ExecutionException e) {
        LOG.warn("[sftp] host key question failed, refused: " + key, e.getCause());
        return false;
      }
    }
  }

  private static boolean ask(Display display, PresentedHostKey key) {
    // Falls back to the active workbench window shell when no shell has focus.
    Shell parent = display.getActiveShell();
    if (parent == null) {
      parent = UiUtil.getActiveWindowShell();
    }
    return new HostKeyDialog(parent, key).ask();
  }
}
