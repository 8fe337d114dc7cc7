// Stand-in for the device's code scanner (a camera and a barcode reader, which cannot be had here).
// startScan hands back a pending scan; whoever plays the device (a test, a run) completes it with
// the text read, a cancel or a failure, and the listeners the app added are told.
package scanner;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.functions.Function1;

public final class CodeScanner {
    /** The scan most recently started. */
    public static volatile CodeScanner current;

    public interface OnCanceledListener { void onCanceled(); }

    public interface OnFailureListener { void onFailure(Exception e); }

    /** What the scanner read. */
    public static final class Barcode {
        public final String rawValue;

        public Barcode(String rawValue) { this.rawValue = rawValue; }
    }

    private final List<Function1<Barcode, ?>> success = new ArrayList<>();
    private final List<OnCanceledListener> cancel = new ArrayList<>();
    private final List<OnFailureListener> failure = new ArrayList<>();

    public static CodeScanner startScan(Context context) {
        CodeScanner scan = new CodeScanner();
        current = scan;
        return scan;
    }

    public CodeScanner addOnSuccessListener(Function1<Barcode, ?> l) { success.add(l); return this; }

    public CodeScanner addOnCanceledListener(OnCanceledListener l) { cancel.add(l); return this; }

    public CodeScanner addOnFailureListener(OnFailureListener l) { failure.add(l); return this; }

    public void read(String text) { for (Function1<Barcode, ?> l : success) l.invoke(new Barcode(text)); }

    public void cancel() { for (OnCanceledListener l : cancel) l.onCanceled(); }

    public void fail(Exception e) { for (OnFailureListener l : failure) l.onFailure(e); }
}
