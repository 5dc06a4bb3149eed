// Stand-in for the Flutter host's text-input view.
package ar;

import android.content.Context;
import android.view.View;

public class AutofillView extends View {
    public AutofillView(Context context) {
        super(context);
    }
}
