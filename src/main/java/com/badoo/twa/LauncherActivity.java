package com.badoo.twa;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import java.util.Map;

/**
 * The launcher: gathers the startup params, then opens the TWA at the start URL with each param as
 * a query parameter, the pipeline's url, when it gives one, in place of the URL's path.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new BadooStartupPipeline(this).prepareStartup((params, url) -> {
            final Uri.Builder builder = Uri.parse(getString(R.string.start_url)).buildUpon();
            if (url != null) {
                builder.path(url);
            }
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
            TwaLauncher.launch(this, builder.build());
        });
    }
}
