/*
 * Produces a capped delay series in which the two base delays come first and each later delay is
 * the sum of the previous two, never above maxDelay; reset() starts the series again. For example,
 * (1, 2, 180) gives 1, 2, 3, 5, 8, 13 and so on, up to 180.
 */
package com.garrobex.blend.bbid;

final class BackoffCounter {
    private int[] baseDelays = {0, 1};
    private int[] delays = baseDelays.clone();
    private int step = 0;
    private int maxDelay = 0;

    public BackoffCounter(int firstDelay, int secondDelay, int maxDelay) {
        baseDelays[0] = firstDelay;
        baseDelays[1] = secondDelay;
        delays = baseDelays.clone();
        this.maxDelay = maxDelay;
    }

    public void reset() {
        step = 0;
        delays[0] = baseDelays[0];
        delays[1] = baseDelays[1];
    }

    public int nextDelay() {
        int delayTime;

        int index = step & 1;

        // Once the slot about to be used reaches maxDelay, step stops advancing, so every later
        // call returns maxDelay until reset().
        if (delays[index] >= maxDelay) {
            delayTime = maxDelay;

        } else if (step == 0) {
            delayTime = delays[step++];

        } else if (step == 1) {
            delayTime = delays[step++];

        } else {
            int parity = step++ & 1;
            delays[parity] = delays[0] + delays[1];
            delayTime = delays[parity] > maxDelay ? maxDelay : delays[parity];
        }

        return delayTime;
    }
}
