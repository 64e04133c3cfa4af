package cn.soldalix.groups.ui;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;

public class NormalActivity extends MGBaseFragmentActivity {
}
