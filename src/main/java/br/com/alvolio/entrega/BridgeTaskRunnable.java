/*
 * Runnable that hands a Function0 to one of six static NativeAppBridge runners chosen by action.
 * Actions 0 to 4 pick their own runner, and any other value, including negatives, picks
 * runTaskActionFive.
 */
package br.com.alvolio.entrega;

import kotlin.jvm.functions.Function0;

public final class BridgeTaskRunnable implements Runnable {
    public final int action;
    public final Function0<?> target;

    /**
     * The target comes first and the action second.
     */
    public BridgeTaskRunnable(Function0<?> alvo, int action) {
        this.action = action;
        this.target = alvo;
    }

    public final void run() {
        switch (this.action) {
            case 0 -> NativeAppBridge.runTaskActionZero(this.target);
            case 1 -> NativeAppBridge.runTaskActionOne(this.target);
            case 2 -> NativeAppBridge.runTaskActionTwo(this.target);
            case 3 -> NativeAppBridge.runTaskActionThree(this.target);
            case 4 -> NativeAppBridge.runTaskActionFour(this.target);
            default -> NativeAppBridge.runTaskActionFive(this.target);
        }

    }
}
