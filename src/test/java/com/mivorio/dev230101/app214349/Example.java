package com.mivorio.dev230101.app214349;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start: downloads one URL into the audio cache as Android would, under Robolectric, and
 * prints each local broadcast. mvn -B test -Dtest=Example -Durl=http://127.0.0.1:8000/a.mp3
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void download() throws Exception {
        Host.reset();
        List<Intent> seen = Host.record(Host.cacheActions(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR));
        Intent download = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, Host.context(), AudioCacheService.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, System.getProperty("url"));
        Robolectric.buildService(AudioCacheService.class, download).create().startCommand(0, 1);
        Host.runStartedServices();
        for (Intent intent : seen) {
            System.out.println(intent.getAction() + "\n    " + intent.getExtras());
        }
    }
}
