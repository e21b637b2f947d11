package io.onescape.cherish.add;

import android.view.Menu;
import android.view.MenuItem;

import io.onescape.cherish.HomeAsUpEnabledActivity;
import io.onescape.cherish.R;

/**
 * Base of the add-device and add-Hue screens. Its cancel item abandons the whole add flow.
 */
public class CancelMenuActivity extends HomeAsUpEnabledActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.cancel) {
            // Every add screen passes RESULT_OK up and closes. Without the "done" extra,
            // AddDeviceActivity then closes with no result, so the flow ends on the home screen.
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
