/*
 * Hosts LoginFragment in a toolbar activity whose window is flagged secure, which blocks
 * screenshots and keeps its content off non-secure displays.
 */
package app.norreLia;

import android.os.Bundle;
import android.view.WindowManager;

public class LoginActivity extends ToolbarActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentFragment(null, LoginFragment.class);
    }
}
