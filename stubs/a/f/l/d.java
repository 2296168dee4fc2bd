/*
 * Stand-in for androidx.core's GestureDetectorCompat under its obfuscated name; hands on to the
 * real GestureDetectorCompat. Field a is the detector whose a(MotionEvent) feeds it an event.
 */
package a.f.l;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.view.GestureDetectorCompat;

public class d {
    public final a a;

    public d(Context context, GestureDetector.OnGestureListener listener) {
        a = new a(new GestureDetectorCompat(context, listener));
    }

    public static final class a {
        private final GestureDetectorCompat detector;

        a(GestureDetectorCompat detector) {
            this.detector = detector;
        }

        /** GestureDetectorCompat.onTouchEvent. */
        public boolean a(MotionEvent event) {
            return detector.onTouchEvent(event);
        }
    }
}
