/*
 * Runnable that defers one NativeAppBridge call with one string argument, chosen by an action
 * code, so the call can be queued and run later.
 */
package br.com.alvolio.entrega;

public final class BridgeCallRunnable implements Runnable {
    public final int action;
    public final NativeAppBridge bridge;
    public final String argument;

    /**
     * The constructor takes the bridge, then the argument, then the action. The action is not
     * checked here, so an unknown code only shows at run time.
     */
    public BridgeCallRunnable(NativeAppBridge ponte, String arg, int action) {
        this.action = action;
        this.bridge = ponte;
        this.argument = arg;
    }

    /**
     * Each run makes exactly one static bridge call, with the stored bridge and argument passed
     * through unchanged.
     */
    public final void run() {
        // Actions 0 to 7 each map to their own bridge method. Any other value, including
        // negatives, runs handlePageMessage.
        switch (this.action) {
            case 0 -> NativeAppBridge.speak(this.bridge, this.argument);
            case 1 -> NativeAppBridge.share(this.bridge, this.argument);
            case 2 -> NativeAppBridge.copyToClipboard(this.bridge, this.argument);
            case 3 -> NativeAppBridge.startRoute(this.bridge, this.argument);
            case 4 -> NativeAppBridge.openStop(this.bridge, this.argument);
            case 5 -> NativeAppBridge.reenter(this.bridge, this.argument);
            case 6 -> NativeAppBridge.showNotice(this.bridge, this.argument);
            case 7 -> NativeAppBridge.dial(this.bridge, this.argument);
            default -> NativeAppBridge.handlePageMessage(this.bridge, this.argument);
        }

    }
}
