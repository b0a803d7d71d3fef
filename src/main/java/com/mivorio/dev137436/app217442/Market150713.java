/*
 * Opens the store page named by the Market150713_sublink string resource. It picks Amazon, another
 * store, or Google Play depending on the device, and passes IntentUtils.openLink a store URI and a
 * web URL.
 */
package com.mivorio.dev137436.app217442;

import android.content.Context;
import android.widget.Toast;

public class Market150713 {

    public void runIntent(Context context)
    {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market150713_sublink);
        if (IntentUtils.isAmazonDevice()) {
            String appId = IntentUtils.getAmazonId(sublink);
            // If no Amazon id can be extracted from the sublink, a toast is shown instead.
            if (appId.length() > 0) {
                String amzn = "amzn://apps/" + appId;
                String http = "http://www.amazon.com/gp/mas/dl/" + appId;
                IntentUtils.openLink(context, amzn, http);
            }
            else
            {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (IntentUtils.isOtherStore()) {
            String link = IntentUtils.resolveStoreId(context, sublink);
            // A null or empty resolved link does nothing, and no toast is shown.
            if (link != null && !link.equals(""))
            {
                IntentUtils.openLink(context, link, link);
            }
        } else {
            String market = "market://" + sublink;
            String http;
            if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
                http = "http://play.google.com/store/apps/" + sublink;
            else if (sublink.startsWith("dev?"))
                http = "https://play.google.com/store/apps/" + sublink;
            else
                http = "http://play.google.com/store/" + sublink;
            IntentUtils.openLink(context, market, http);
        }
    }
}
