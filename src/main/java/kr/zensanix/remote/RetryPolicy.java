/*
 * Schedules reconnect attempts against a clock the caller passes in. start enables the policy;
 * begin claims an attempt once nextAt is reached and sets a timeout deadline. The caller then
 * reports the outcome through failed or connected, or polls expired. Each failure pushes nextAt
 * out by a capped backoff, and waitMs reports the time left until the deadline or the next allowed
 * attempt.
 */
package kr.zensanix.remote;

public final class RetryPolicy {
  public static final long TIMEOUT_MS = 12_000L;

  private boolean enabled;
  private boolean inFlight;
  private long nextAt;
  private long deadline;
  private int failures;

  public void start(final long now) {
    enabled = true;
    // While an attempt is running, calling start again leaves the schedule unchanged.
    if (!inFlight) {
      nextAt = now;
    }
  }

  public void cancelAttempt() {
    inFlight = false;
  }

  public void stop() {
    enabled = false;
    inFlight = false;
  }

  public boolean enabled() {
    return enabled;
  }

  public boolean inFlight() {
    return inFlight;
  }

  public boolean begin(final long now) {
    if (!enabled || inFlight || now < nextAt) {
      return false;
    }
    inFlight = true;
    deadline = now + TIMEOUT_MS;
    return true;
  }

  public void observe(final long now) {
    // Marks an attempt as running without touching the failure count or backoff.
    if (enabled && !inFlight) {
      inFlight = true;
      deadline = now + TIMEOUT_MS;
    }
  }

  public boolean expired(final long now) {
    return inFlight && now >= deadline;
  }

  public void failed(final long now) {
    inFlight = false;
    if (!enabled) {
      return;
    }
    // Keeps the counter bounded; the backoff already stops growing after the fifth failure.
    failures = Math.min(30, failures + 1);
    // Backoff doubles from 1 s per failure, capped at 10 s.
    nextAt = now + Math.min(10_000L, 1_000L << Math.min(4, failures - 1));
  }

  public void connected() {
    inFlight = false;
    failures = 0;
    // Leaves enabled set, so a later begin is not held back by any earlier backoff.
    nextAt = 0;
  }

  public long waitMs(final long now) {
    return Math.max(0, (inFlight ? deadline : nextAt) - now);
  }

  public int failures() {
    return failures;
  }
}
