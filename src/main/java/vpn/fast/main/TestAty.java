/*
 * Activity whose only job is to give BaseActivity test_layout as its content view.
 */
package vpn.fast.main;

import android.os.Bundle;

import free.fast.vpn.com.R;

public class TestAty extends BaseActivity {

    @Override
    public int setView(Bundle savedInstanceState) {
        return R.layout.test_layout;
    }
}
