package br.com.alvolio.entrega;

public final class BridgeCallRunnable implements Runnable {
    public final int action;
    public final NativeAppBridge bridge;
    public final String argument;

    /**
     * Parameters come as bridge, argument, action, which is not the field order.
     */
    public BridgeCallRunnable(NativeAppBridge ponte, String arg, int action) {
        this.action = action;
        this.bridge = ponte;
        this.argument = arg;
    }

    public final void run() {
        // Actions 0 to 7 each map to their own bridge method. Any other value, including
        // negatives, runs runCallActionEight.
        switch (this.action) {
            case 0 -> NativeAppBridge.runCallActionZero(this.bridge, this.argument);
            case 1 -> NativeAppBridge.runCallActionOne(this.bridge, this.argument);
            case 2 -> NativeAppBridge.runCallActionTwo(this.bridge, this.argument);
            case 3 -> NativeAppBridge.runCallActionThree(this.bridge, this.argument);
            case 4 -> NativeAppBridge.runCallActionFour(this.bridge, this.argument);
            case 5 -> NativeAppBridge.runCallActionFive(this.bridge, this.argument);
            case 6 -> NativeAppBridge.runCallActionSix(this.bridge, this.argument);
            case 7 -> NativeAppBridge.runCallActionSeven(this.bridge, this.argument);
            default -> NativeAppBridge.runCallActionEight(this.bridge, this.argument);
        }

    }
}
