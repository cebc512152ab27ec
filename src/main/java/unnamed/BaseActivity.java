package unnamed;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * The app's base screen: each screen brings its own Toolbar in its layout.
 */
public class BaseActivity extends AppCompatActivity {

    public void setupActionBar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }
}
