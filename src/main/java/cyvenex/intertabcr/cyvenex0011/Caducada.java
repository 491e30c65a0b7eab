/*
 * Shows the activity_caducada layout and nothing more; it holds no state and handles no input.
 */
package cyvenex.intertabcr.cyvenex0011;

import android.app.Activity;
import android.os.Bundle;

public class Caducada extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caducada);
    }
}
