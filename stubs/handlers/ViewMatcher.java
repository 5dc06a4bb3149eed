// Stand-in for the Flutter host's view-type matcher.
package handlers;

import android.view.View;

public interface ViewMatcher {
    boolean isInstanceOfAny(View view);
}
