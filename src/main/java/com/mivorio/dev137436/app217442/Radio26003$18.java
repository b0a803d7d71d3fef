package com.mivorio.dev137436.app217442;

import android.widget.Toast;

final class Radio26003$18 implements Runnable {
    final Radio26003 this$0;

    Radio26003$18(Radio26003 _this) {
        this.this$0 = _this;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast, since the duration argument 1 equals
        // Toast.LENGTH_LONG.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
