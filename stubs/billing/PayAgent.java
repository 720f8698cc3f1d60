/*
 * Stand-in for the payment service (billing can't be had here). It takes no money, so every
 * purchase answers unpaid; only a test's own call to answerPaidFor makes the purchases of that
 * test's application answer paid.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PayAgent {

    public interface Callback {
        void onResult(boolean paid);
    }

    private static Context paidApp;

    /** For tests: purchases made in the given context's application answer paid. */
    public static void answerPaidFor(Context context) {
        paidApp = context.getApplicationContext();
    }

    /** Asks to pay price for product; the answer comes on the main thread. */
    public static void pay(Activity activity, String product, double price, Callback callback) {
        final boolean paid = paidApp != null && paidApp == activity.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(paid));
    }
}
