package com.fennevik.barcodegeneratorandscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fennevik.barcodegeneratorandscanner.activities.MainActivity;

import org.junit.Test;

public class LaunchTest extends AppTest {

    @Test
    public void launchShowsTheGenerator() {
        MainActivity main = launch();
        assertTrue(app().getDatabaseHelper().getAllProducts().contains("General"));
        assertNotNull(main.findViewById(R.id.toolbar));
        assertEquals(main.getString(R.string.app_name), main.getSupportActionBar() == null ? null
                : ((android.widget.TextView) main.findViewById(R.id.app_title)).getText().toString());
    }
}
